/*
 * Stand-in for the map vendor's location SDK: a location client over Android's own LocationManager. While
 * started it reports, every interval, the last known location of the providers the option's mode allows (GPS,
 * else network), with error code 0 and the address and street from android.location.Geocoder when it has one;
 * with no location it reports a non-zero error code and its text. Reports arrive on the main thread.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

	private static final int ERROR_NO_LOCATION = 4;
	private static final int ERROR_NO_PERMISSION = 12;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile AMapLocationListener listener;
	private volatile AMapLocationClientOption option = new AMapLocationClientOption();
	private volatile boolean started;
	// Each start begins a new round; reports of an earlier round are dropped.
	private volatile int round;

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		this.option = option;
	}

	public void startLocation() {
		if (started) {
			return;
		}
		started = true;
		locate(++round);
	}

	public void stopLocation() {
		started = false;
		mainHandler.removeCallbacksAndMessages(null);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	private void locate(final int forRound) {
		final AMapLocationClientOption used = option;
		new Thread(new Runnable() {
			public void run() {
				final AMapLocation location = findLocation(used);
				mainHandler.post(new Runnable() {
					public void run() {
						if (!started || forRound != round) {
							return;
						}
						AMapLocationListener current = listener;
						if (current != null) {
							current.onLocationChanged(location);
						}
						if (used.interval > 0) {
							mainHandler.postDelayed(new Runnable() {
								public void run() {
									if (started && forRound == round) {
										locate(forRound);
									}
								}
							}, used.interval);
						}
					}
				});
			}
		}).start();
	}

	private AMapLocation findLocation(AMapLocationClientOption used) {
		List<String> providers = new ArrayList<String>();
		if (used.locationMode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (used.locationMode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		AMapLocation found = null;
		for (String provider : providers) {
			if (manager == null) {
				break;
			}
			Location last;
			try {
				last = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				return new AMapLocation(ERROR_NO_PERMISSION, "no permission to read the location: " + e.getMessage());
			} catch (IllegalArgumentException e) {
				// The device has no such provider.
				continue;
			}
			if (last != null) {
				found = new AMapLocation(last, LocationManager.GPS_PROVIDER.equals(provider)
						? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_NETWORK);
				break;
			}
		}
		if (found == null) {
			return new AMapLocation(ERROR_NO_LOCATION, "no location: no last known location from " + providers);
		}
		if (used.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> addresses = new Geocoder(context, Locale.getDefault())
						.getFromLocation(found.getLatitude(), found.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					found.setAddress(orEmpty(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null),
							orEmpty(address.getThoroughfare()), orEmpty(address.getSubThoroughfare()));
				}
			} catch (IOException e) {
				// No address service: the location is reported without an address.
			} catch (IllegalArgumentException e) {
				// A position the geocoder does not take: the location is reported without an address.
			}
		}
		return found;
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}
}

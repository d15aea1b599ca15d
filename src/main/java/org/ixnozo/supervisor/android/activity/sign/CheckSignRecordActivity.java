/*
 * Shows one sign-in record that arrives as a serializable Sign in the intent extra "sign_item".
 * Its place name and street go into two text views, and its latitude and longitude center an AMap
 * map with a marker. onCreate must read the record and call mapView.onCreate before initWidget
 * asks the view for its map. The lifecycle overrides forward each activity state change to the
 * MapView.
 */
package org.ixnozo.supervisor.android.activity.sign;

import android.app.Activity;
import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Sign;
import org.ixnozo.supervisor.android.view.TitleView;

public class CheckSignRecordActivity extends Activity {

    private Context context;
    private TextView tvAdd1;
    private TextView tvAdd2;
    private Sign sign;
    private Geocoder geo;

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_sign_record_activity);
        this.context = CheckSignRecordActivity.this;
        // The extras must carry a Sign under "sign_item", as SignListActivity puts it on a row
        // tap; getExtras() returns null when no extras were passed, and this line would then
        // throw.
        this.sign = (Sign)getIntent().getExtras().getSerializable("sign_item");
        this.mapView = (MapView) this.findViewById(R.id.mv_map);
         //必须要写
        this.mapView.onCreate(savedInstanceState);
        setupTitleView();
        initWidget();
    }

    // 设置标题栏
    private void setupTitleView() {
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setMiddleText(context.getResources().getString(R.string.sign_record));
        // The left part of the title bar only closes this screen.
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckSignRecordActivity.this.finish();
            }
        });
    }

    private void initWidget(){
        tvAdd1 = (TextView)findViewById(R.id.tv_add1);
        tvAdd2 = (TextView)findViewById(R.id.tv_add2);
        tvAdd1.setText(sign.getPlaceName());
        tvAdd2.setText(sign.getStreet());
        // If getMap returns null, the two addresses still show, but the camera is not moved and no
        // marker is added.
        AMap aMap= this.mapView.getMap();
        if (aMap != null) {
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);
            Double lat = sign.getLatitude();
            Double lon = sign.getLongitude();
            Log.d("tag", "lat: " + lat + "   lon: " + lon);
            LatLng latLng = new LatLng(lat, lon);
            // This jumps straight to the record's point at zoom level 16, with no animation.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("当前位置");
            markerOptions.visible(true);
            // Only this one marker is added, titled as the current position, at the same point the
            // camera centers on.
            aMap.addMarker(markerOptions);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}

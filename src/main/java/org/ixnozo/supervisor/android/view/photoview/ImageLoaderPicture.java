/*
 * Public class in the photo view package with no members at all.
 */
package org.ixnozo.supervisor.android.view.photoview;

public class ImageLoaderPicture {
}

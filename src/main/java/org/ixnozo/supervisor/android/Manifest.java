/*
 * Holds two custom permission names as String constants in a nested permission class.
 */
package org.ixnozo.supervisor.android;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "supervisor.ixnozo.org.supervisor.permission.JPUSH_MESSAGE";
		public static final String android = "getui.permission.GetuiService.org.ixnozo.supervisor.android";
	}
}

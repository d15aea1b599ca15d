/*
 * Declares LogSheetAdapter, a class with no declared members.
 */
package org.ixnozo.supervisor.android.adapter;

public class LogSheetAdapter {
}

/*
 * Inherits all behaviour from LargeHomeScreenWidget unchanged; only the class differs.
 */
package com.ixrelin.retune.ui.widgets.homescreen.dark;

import com.ixrelin.retune.ui.widgets.homescreen.LargeHomeScreenWidget;

public class DarkLargeHomeScreenWidget extends LargeHomeScreenWidget {

}

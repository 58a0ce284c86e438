/*
 * Inherits all behaviour from LargeHomeScreenWidget unchanged; only the class differs.
 */
package com.ixrelin.retune.ui.widgets.homescreen.light;

import com.ixrelin.retune.ui.widgets.homescreen.LargeHomeScreenWidget;

public class LightLargeHomeScreenWidget extends LargeHomeScreenWidget {

}

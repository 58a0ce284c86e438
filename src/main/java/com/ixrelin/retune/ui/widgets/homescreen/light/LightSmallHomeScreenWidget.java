/*
 * Inherits all behaviour from SmallHomeScreenWidget unchanged; only the class differs.
 */
package com.ixrelin.retune.ui.widgets.homescreen.light;

import com.ixrelin.retune.ui.widgets.homescreen.SmallHomeScreenWidget;

public class LightSmallHomeScreenWidget extends SmallHomeScreenWidget {

}

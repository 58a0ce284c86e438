/*
 * Inherits all behaviour from SmallHomeScreenWidget unchanged; only the class differs.
 */
package com.ixrelin.retune.ui.widgets.homescreen.dark;

import com.ixrelin.retune.ui.widgets.homescreen.SmallHomeScreenWidget;

public class DarkSmallHomeScreenWidget extends SmallHomeScreenWidget {

}

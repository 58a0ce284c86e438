/*
 * Small widget variant that adds no behaviour to BaseHomeScreenWidget.
 */
package com.ixrelin.retune.ui.widgets.homescreen;

public class SmallHomeScreenWidget extends BaseHomeScreenWidget {
}

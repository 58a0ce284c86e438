/*
 * Three loading stages; UpNextSong.clone copies artwork only in the LOADED stage.
 */
package com.ixrelin.retune.data.enums;

public enum LoadState {
    NOT_LOADED,
    LOADING,
    LOADED
}

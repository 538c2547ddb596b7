// Stand-in for the app store's install state.
package com.google.android.play.core.install;

public class InstallState {
    final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}

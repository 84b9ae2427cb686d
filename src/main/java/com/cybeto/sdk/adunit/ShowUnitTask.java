package com.cybeto.sdk.adunit;

import android.content.Intent;

/** Opens the video unit screen for the unit from the app context, hence in a new task. */
class ShowUnitTask implements Runnable {
    final AdUnitManager manager;
    final String unitId;

    ShowUnitTask(AdUnitManager manager, String unitId) {
        this.manager = manager;
        this.unitId = unitId;
    }

    @Override
    public void run() {
        Intent intent = new Intent(this.manager.appContext, Bee7VideoUnitActivity.class);
        intent.putExtra(Bee7VideoUnitActivity.EXTRA_UNIT_ID, this.unitId);
        // appContext is not an Activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.manager.appContext.startActivity(intent);
    }
}

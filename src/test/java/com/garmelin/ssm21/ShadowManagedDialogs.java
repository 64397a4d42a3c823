/*
 * Replaces showDialog(int, Bundle) for every Activity. The dialog is looked up by id in the base
 * shadow's dialogForId map, created through onCreateDialog with the args only when absent,
 * prepared through onPrepareDialog on every show, then stored and shown.
 */
package com.garmelin.ssm21;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * The host's managed dialogs as Android runs them: Activity.showDialog(id, args) creates a dialog
 * once with onCreateDialog(id, args) and prepares it with onPrepareDialog(id, dialog, args) each
 * time it is shown (Robolectric's ShadowActivity calls only the forms without args). Registered in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
        // Set on ShadowActivity by name so that the base shadow's last-shown-dialog lookups keep
        // working.
        ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                // When onCreateDialog returns null, nothing is stored or shown, and false is
                // returned.
                return false;
            }
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                ClassParameter.from(Bundle.class, args));
        dialogs.put(id, dialog);
        dialog.show();
        return true;
    }
}

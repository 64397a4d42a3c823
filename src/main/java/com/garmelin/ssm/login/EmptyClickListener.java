package com.garmelin.ssm.login;

import android.content.DialogInterface;

/**
 * 빈 clicklistener(ok, cancel 누르면 아무일도 없도록)
 */
class EmptyClickListener implements DialogInterface.OnClickListener {
    /**
     * Empty on purpose, so a button wired to this listener runs no action of its own.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}

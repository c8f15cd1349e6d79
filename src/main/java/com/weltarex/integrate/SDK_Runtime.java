/*
 * Starts the app's entry activity through PandoraEntry and, once that creation has run, launches
 * SmbPlayFileService as a started service.
 */
package com.weltarex.integrate;

import android.content.Intent;
import android.os.Bundle;

import com.weltarex.service.SmbPlayFileService;

import io.dcloud.PandoraEntry;

public class SDK_Runtime extends PandoraEntry {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent service = new Intent(this, SmbPlayFileService.class);
        this.startService(service);
    }
}

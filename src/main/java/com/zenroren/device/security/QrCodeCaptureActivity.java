/*
 * Gives the library's barcode capture screen its own activity class, unchanged.
 */
package com.zenroren.device.security;

import com.journeyapps.barcodescanner.CaptureActivity;

public class QrCodeCaptureActivity extends CaptureActivity
{

}

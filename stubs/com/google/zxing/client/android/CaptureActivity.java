// Stand-in for the barcode scanner app's CaptureActivity: its camera frame is the image file <external storage>/scan.png, decoded with zxing core.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap frame = null;
        try (InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "scan.png"))) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // no frame
        }
        String text = null;
        if (frame != null) {
            int w = frame.getWidth(), h = frame.getHeight();
            int[] pixels = new int[w * h];
            frame.getPixels(pixels, 0, w, 0, 0, w, h);
            try {
                // Only QR codes are read here, whereas the scanner app decodes many barcode
                // formats.
                text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
            } catch (ReaderException e) {
                // no QR code in the frame
            }
        }
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            // The scanner app also adds SCAN_RESULT_FORMAT; this sets only the text.
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        }
        finish();
    }
}

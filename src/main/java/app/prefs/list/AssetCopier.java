/*
 * Copies a packaged asset byte for byte into a file, and skips the copy when the file exists and
 * overwrite is false. Both streams close through Kotlin's closeFinally, which adds any close
 * failure as suppressed to an exception already in flight.
 */
package app.prefs.list;

import android.content.res.AssetManager;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Helper to copy an internal asset to an on-disk file.
 */
public final class AssetCopier {
	public static void copyAsset(AssetManager assets, String srcAssetName, File outputFile, boolean overwrite) throws IOException {
		if (outputFile.exists()) {
			if (!overwrite) {
				return;
			}

			outputFile.delete();
		}

		// The output file is created before the asset is opened, so a bad asset name still leaves
		// an empty file when the IOException propagates.
		FileOutputStream outputFileStream = new FileOutputStream(outputFile);

		Throwable outputError = null;

		try {
			InputStream is = assets.open(srcAssetName);

			Throwable inputError = null;

			try {
				// 8192 is the default copy buffer size
				ByteStreamsKt.copyTo(is, outputFileStream, 8192);
			} catch (Throwable copyError) {
				inputError = copyError;
				throw copyError;
			} finally {
				CloseableKt.closeFinally(is, inputError);
			}
		} catch (Throwable error) {
			outputError = error;
			throw error;
		} finally {
			CloseableKt.closeFinally(outputFileStream, outputError);
		}
	}

}

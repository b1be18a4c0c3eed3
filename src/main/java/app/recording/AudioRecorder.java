/*
 * Records 48 kHz mono 16-bit PCM from the microphone on a background thread into a temporary raw
 * file, then wraps that data in a WAV header at the output path. startRecording opens the
 * AudioRecord and starts the thread, which keeps reading buffers while the volatile recording flag
 * is true. stopRecording clears the flag, joins the thread, then stops and releases the recorder.
 * After that it converts the raw file to WAV and deletes the raw file.
 */
package app.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {
    private String outputPath;
    private AudioRecord audioRecord = null;
    /**
     * This stays 0 if getMinBufferSize reported an error, and that 0 is then used for the read
     * buffers and the AudioRecord.
     */
    private int bufferSize = 0;
    private Thread recordThread = null;
    /**
     * The field is volatile so the recording thread sees the false written by stopRecording and
     * leaves its loop.
     */
    private volatile boolean recording = false;
    private String baseDir;

    public AudioRecorder(String recordingOutputPath, String baseDir) {

        int minBufferSize = AudioRecord.getMinBufferSize(
                48000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        if (minBufferSize == AudioRecord.ERROR)
            Log.e("Lark", "AudioRecord.getMinBufferSize -> AudioRecord.ERROR");
        else if (minBufferSize == AudioRecord.ERROR_BAD_VALUE)
            Log.e("Lark", "AudioRecord.getMinBufferSize -> AudioRecord.ERROR_BAD_VALUE");
        else
            bufferSize = minBufferSize * 4;

        this.outputPath = recordingOutputPath;
        this.baseDir = baseDir;
    }

    /**
     * Writes the 44-byte WAV header; multi-byte fields are written in little-endian order.
     */
    private void writeWavHeader(FileOutputStream out, long totalAudioLen,
                                long totalDataLen, long longSampleRate, int channels, long byteRate) throws IOException {
        // Multi-byte fields are written low byte first by masking and shifting; for example,
        // totalDataLen 96036 (0x17724) gives bytes 0x24, 0x77, 0x01, 0x00.
        byte[] header = new byte[44];

        // 'RIFF' chunk descriptor
        header[0] = 'R'; // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        header[4] = (byte) (totalDataLen & 0xff);
        header[5] = (byte) ((totalDataLen >> 8) & 0xff);
        header[6] = (byte) ((totalDataLen >> 16) & 0xff);
        header[7] = (byte) ((totalDataLen >> 24) & 0xff);
        header[8] = 'W'; // WAVE header
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        // 'fmt ' sub-chunk: describes the audio format
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of this chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = Type of format, as Integer Pulse Code Modulation (PCM =1)
        header[21] = 0;
        header[22] = (byte) channels; // number of channels
        header[23] = 0;
        header[24] = (byte) (longSampleRate & 0xff); // sample rate
        header[25] = (byte) ((longSampleRate >> 8) & 0xff);
        header[26] = (byte) ((longSampleRate >> 16) & 0xff);
        header[27] = (byte) ((longSampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff); // byte rate
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align is computed for one channel of 16-bit samples: 1 * 16 / 8 = 2 bytes per
        // frame.
        header[32] = (byte) (1 * 16 / 8); // block align
        header[33] = 0;
        header[34] = 16; // bits per sample: 16
        header[35] = 0;
        // 'data' sub-chunk: contains the size of the rest of the chunk
        header[36] = 'd'; // 'data' chunk
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // Only the low 32 bits of totalAudioLen are stored, because the field is four bytes wide.
        header[40] = (byte) (totalAudioLen & 0xff); // size of the data
        header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        header[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        out.write(header, 0, 44);
    }


    private void convertRawToWav(String rawfile, String wavFilePath) {

        long longSampleRate = 48000;
        int channels = 1;
        // 48000 samples × 1 channel × 16 bits / 8 = 96000 bytes per second, which is used as the
        // byte rate.
        long oneSecondOfAudioSize = longSampleRate * channels * 16 / 8;
        byte[] data = new byte[bufferSize];

        long totalAudioLen;
        long totalDataLen;
        long byteRate = oneSecondOfAudioSize;

        try (FileInputStream in = new FileInputStream(rawfile);
             FileOutputStream out = new FileOutputStream(wavFilePath)) {
            // The raw file holds bare PCM, so its size is the byte count of the WAV data chunk.
            totalAudioLen = in.getChannel().size();

            // Adding header size to file size
            totalDataLen = totalAudioLen + 36;
            // The RIFF size counts everything after its own 8-byte id and size field, which is the
            // 44-byte header minus 8 plus the data, hence the added 36; one second of audio gives
            // 96036.
            writeWavHeader(out, totalAudioLen, totalDataLen,
                    longSampleRate, channels, byteRate);

            int length;
            while ((length = in.read(data)) != -1) {
                out.write(data, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void deleteTempFile() {
        // prepareTempFile is called here only to build the raw file path; it also creates the Lark
        // subdirectory if it is missing.
        File tempFile = new File(prepareTempFile());
        tempFile.delete();
    }

    private String getOutputPath() {
        return outputPath;
    }

    private String prepareTempFile() {
        File subDir = new File(baseDir, "Lark");

        if (!subDir.exists()) {
            subDir.mkdirs();
        }

        File file = new File(baseDir, "record_temp.raw");

        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        // The returned path lies inside baseDir/Lark and is recomputed the same way by every
        // caller.
        return subDir.getAbsolutePath() + "/" + "record_temp.raw";
    }

    private void recordToTempFile() {

        byte[] data = new byte[bufferSize];
        String mTempFile = prepareTempFile();
        FileOutputStream os = null;
        try {
            // If the file cannot be opened, os stays null and the thread ends without reading any
            // audio.
            os = new FileOutputStream(mTempFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        int read;

        if (os != null) {
            while (recording) {
                // read returns a byte count or a negative error code; only positive counts are
                // written, so error codes are skipped.
                read = audioRecord.read(data, 0, bufferSize);

                if (read > 0) {
                    try {
                        os.write(data, 0, read);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // The stream is closed only after the flag is cleared, which is the point
                // stopRecording waits for through join.
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void startRecording() {
        audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                48000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // Recording starts only if the recorder initialized, but the flag is set and the thread is
        // started in either case.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            audioRecord.startRecording();

        // The flag is set before the thread starts so the read loop does not exit at once.
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordToTempFile();
            }
        }, "AudioRecorder Thread");
        recordThread.start();
    }

    public void stopRecording() {
        if (null != audioRecord) {
            recording = false;
            try {
                // Joining waits for the last read and the closing of the raw file before the
                // recorder is stopped and the file is converted.
                recordThread.join();
            } catch (InterruptedException e) {
                // The interrupt status is restored so code further up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }

            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
                audioRecord.stop();

            audioRecord.release();
            audioRecord = null;
            recordThread = null;
        }

        // Conversion and deletion run even when no recorder was active, because they sit outside
        // the null check.
        convertRawToWav(prepareTempFile(), getOutputPath());
        deleteTempFile();
    }
}

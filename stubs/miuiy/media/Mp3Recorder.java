package miuiy.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Replacement for the phone maker's MP3 recorder library: reads mono 16-bit PCM with AudioRecord
 * on its own thread and encodes it to MP3 with jump3r's LameEncoder into the output file.
 */
public class Mp3Recorder {
    private static final String TAG = "Mp3Recorder";

    public interface RecordingErrorListener {
        void onError(Mp3Recorder recorder, int what);
    }

    private int mAudioSource;
    private int mQuality = LameEncoder.QUALITY_MIDDLE;
    private int mSamplingRate;
    private int mOutBitRate;
    private String mOutputFile;
    private RecordingErrorListener mErrorListener;

    private AudioRecord mAudioRecord;
    private LameEncoder mEncoder;
    private OutputStream mOutput;
    private Thread mThread;
    private volatile boolean mRecording;
    private volatile long mSamplesRecorded;

    public void setAudioSource(int source) {
        mAudioSource = source;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void setAudioSamplingRate(int rate) {
        mSamplingRate = rate;
    }

    public void setOutBitRate(int kbps) {
        mOutBitRate = kbps;
    }

    public void setOutputFile(String path) {
        mOutputFile = path;
    }

    public void setOnErrorListener(RecordingErrorListener listener) {
        mErrorListener = listener;
    }

    public void prepare(Context context) throws IOException {
        mEncoder = new LameEncoder(new javax.sound.sampled.AudioFormat(mSamplingRate, 16, 1, true,
                false), mOutBitRate, LameEncoder.CHANNEL_MODE_MONO, mQuality, false);
        int minBuffer = AudioRecord.getMinBufferSize(mSamplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioRecord = new AudioRecord(mAudioSource, mSamplingRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, mEncoder.getPCMBufferSize()));
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IOException("AudioRecord not initialized for source " + mAudioSource);
        }
        mOutput = new FileOutputStream(mOutputFile);
    }

    public void start(Context context) {
        mAudioRecord.startRecording();
        mRecording = true;
        mSamplesRecorded = 0;
        mThread = new Thread(this::record, TAG);
        mThread.start();
    }

    private void record() {
        byte[] pcm = new byte[mEncoder.getPCMBufferSize()];
        byte[] mp3 = new byte[mEncoder.getMP3BufferSize()];
        while (mRecording) {
            int read = mAudioRecord.read(pcm, 0, pcm.length);
            try {
                if (read < 0) {
                    throw new IOException("AudioRecord.read returned " + read);
                }
                mOutput.write(mp3, 0, mEncoder.encodeBuffer(pcm, 0, read, mp3));
                mSamplesRecorded += read / 2;
            } catch (IOException e) {
                Log.e(TAG, "record", e);
                if (mRecording && mErrorListener != null) {
                    mErrorListener.onError(this, read < 0 ? read : -1);
                }
                return;
            }
        }
    }

    public void stop() throws IOException {
        mRecording = false;
        if (mThread != null && mThread != Thread.currentThread()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mAudioRecord.stop();
        byte[] mp3 = new byte[mEncoder.getMP3BufferSize()];
        mOutput.write(mp3, 0, mEncoder.encodeFinish(mp3));
        mOutput.close();
    }

    public void release() {
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
        if (mEncoder != null) {
            mEncoder.close();
        }
    }

    public long getRecordingTimeInMillis() {
        return mSamplingRate > 0 ? mSamplesRecorded * 1000 / mSamplingRate : 0;
    }

    public DocumentFile getOutputFile() {
        return DocumentFile.fromFile(new File(mOutputFile));
    }
}

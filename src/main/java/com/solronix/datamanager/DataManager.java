/*
 * Stores and serves backup blobs keyed by a tid, as a single-instance handler for a chunked
 * network protocol. ResponseMessage dispatches each incoming message: a backup start opens a temp
 * file through startBackup, data messages append through writeBinary, and the end message renames
 * the temp file to Set_<tid> through endBackUp. Recovery runs the other way, opening Set_<tid> and
 * handing out PARTITION_SIZE slices through getData, one acknowledgement at a time. _file, _tid
 * and _countBinary hold the one session in progress and are shared by both directions, so a backup
 * and a recovery cannot overlap.
 */
package com.solronix.datamanager;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.solronix.common.NetworkMessage;
import com.solronix.fineremocon.message.BackUpAbleRequestMessage;
import com.solronix.fineremocon.message.BackUpAbleResponseMessage;
import com.solronix.fineremocon.message.BackUpDataMessage;
import com.solronix.fineremocon.message.BackUpDataResultMessage;
import com.solronix.fineremocon.message.BackUpEndMessage;
import com.solronix.fineremocon.message.BackUpStartRequestMessage;
import com.solronix.fineremocon.message.BackUpStartResponseMessage;
import com.solronix.fineremocon.message.RecoverDataMessage;
import com.solronix.fineremocon.message.RecoverDataResultMessage;
import com.solronix.fineremocon.message.RecoverEndMessage;
import com.solronix.fineremocon.message.RecoverRequestMessage;
import com.solronix.fineremocon.message.RecoverResponseMessage;
import com.solronix.fineremocon.message.RecoverStartMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataManager {

    /**
     * Chunk size for recovery; a 150000-byte file splits into 65536, 65536 and 18928 bytes.
     */
    public static final int PARTITION_SIZE = 64 * 1024;

    private static final String TAG = "DataManager";

    private static final String NAME_FORMAT_SETTING = "Set_%s";
    private static final String NAME_TEMP_FILE = "_temp";

    /**
     * isFile accepts only lengths strictly below this, which also keeps the size castable to int.
     */
    private static final int MAX_FILE_SIZE = Integer.MAX_VALUE;

    /**
     * Created by the first getInstance call with that caller's Context; later calls return it and
     * their Context is not used.
     */
    private static DataManager _instance;

    private static final String PATH_ROOT = "/backup";

    /**
     * Number of PARTITION_SIZE chunks in the current session; getData refuses indexes at or above
     * it.
     */
    private int _countBinary;

    /**
     * tid of the current session; endBackUp uses it to name the finished file.
     */
    private String _tid;

    private File _rootDir;
    /**
     * File of the session in progress: the temp file during a backup, the saved Set_<tid> file
     * during a recovery, and null when idle. While it is non-null, a new recovery is refused.
     */
    private File _file;

    private DataManager(Context context) {
        // Backups live in a "backup" folder under the app's private files directory, created on
        // first use.
        _rootDir = new File(context.getFilesDir().getAbsolutePath() + PATH_ROOT);
        if (!_rootDir.isDirectory()) _rootDir.mkdir();
    }

    public static DataManager getInstance(Context context) {
        if (_instance == null) _instance = new DataManager(context);

        return _instance;
    }

    /**
     * True when a saved backup for tid exists inside the root, is a regular file and holds between
     * 1 and Integer.MAX_VALUE - 1 bytes; an empty file counts as no backup.
     */
    public boolean isFile(String tid) {
        if (_rootDir.isDirectory()) {
            boolean result = false;
            File f = new File(_rootDir.getAbsolutePath() + "/" + String.format(NAME_FORMAT_SETTING, tid));

            // The listing is only logged and does not affect the result.
            File[] files = _rootDir.listFiles();
            for (int i = 0; i < files.length; i++) {
                Log.d(TAG, "dir iner item " + i + " : " + files[i].getAbsolutePath());
            }

            if (!isInRootDir(f) || !f.isFile() || f.length() >= MAX_FILE_SIZE || f.length() <= 0) {
                result = false;
            } else {
                result = true;
            }

            return result;
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    public boolean checkMemory(long size) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return size < (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * Prepares a fresh temp file for a backup of size bytes sent in countBinary chunks. Returns
     * false when space is short, when the tid's target path leaves the root, or when the file
     * cannot be created; in the last case the session is also cleared.
     */
    public boolean startBackup(String tid, int countBinary, int size) {

        if (!checkMemory(size)) {
            Log.d(TAG, "memory is over");
            return false;
        }

        // A tid whose path segments climb out of the root, such as one containing "/../../",
        // resolves outside it and is refused before any file is touched.
        if (!isInRootDir(getFile(tid))) {
            Log.d(TAG, "invalid tid : " + tid);
            return false;
        }

        // Only one session may run, so any unfinished one is dropped before a new one starts; a
        // recovery's file is a saved backup and stays.
        if (_file != null) {
            Log.d(TAG, "running backup or recover");
            if (_file.equals(new File(_rootDir.getAbsolutePath() + NAME_TEMP_FILE))) _file.delete();
            _file = null;
        }

        try {
            Log.d(TAG, "create file : " + _rootDir.getAbsolutePath() + NAME_TEMP_FILE);
            // The temp path is the root path with "_temp" appended, so it sits beside the backup
            // folder rather than inside it; endBackUp later moves it in.
            _file = new File(_rootDir.getAbsolutePath() + NAME_TEMP_FILE);
            // Deleting first guarantees an empty file, since writeBinary only appends.
            _file.delete();
            Log.d(TAG, "create file result : " + _file.createNewFile());
            _tid = tid;
            _countBinary = countBinary;

            return true;
        } catch (IOException e) {
            Log.e(TAG, "create file error", e);
            _tid = null;
            _countBinary = 0;
            _file = null;
        }

        return false;
    }

    /**
     * Appends data to the end of the session file in the order the calls arrive. The stream is
     * opened and closed on each call, so every chunk is flushed before the result is reported.
     */
    public boolean writeBinary(int index, byte[] data) {
        if (_file == null) {
            Log.d(TAG, "writeBinary no file return false");
            return false;
        }

        try {
            try (FileOutputStream out = new FileOutputStream(_file, true)) {
                out.write(data);
                out.flush();
            }
            Log.d(TAG, "write file size : " + _file.length());
            Log.d(TAG, "writeBinary return true");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "error return false", e);
        }

        return false;
    }

    /**
     * With ret true, moves the temp file into the root as Set_<tid>, but only if that name stays
     * inside the root. With ret false, the temp file stays on disk. In both cases the session file
     * is forgotten.
     */
    public void endBackUp(boolean ret) throws IOException {
        if (ret && _file != null) {
            Log.d(TAG, "write size : " + _file.length());
            File file = new File(_rootDir.getAbsoluteFile() + "/" + String.format(NAME_FORMAT_SETTING, _tid));
            if (isInRootDir(file)) {
                _file.renameTo(file);
            }
        }
        _file = null;
    }

    /**
     * Maps one incoming message to its reply. No reply (null) is sent after BackUpEndMessage,
     * after a refused RecoverStartMessage, or for any other message type. Backup replies report
     * success, and recovery replies carry the next chunk until the last one is acknowledged.
     */
    public NetworkMessage ResponseMessage(NetworkMessage msg) throws IOException {
        if (msg instanceof BackUpAbleRequestMessage) {
            Log.d(TAG, "receive BackUpAbleRequestMessage");
            BackUpAbleRequestMessage abReq = (BackUpAbleRequestMessage) msg;
            String tid = abReq.getTid();
            Log.d(TAG, "return BackUpAbleResponseMessage ");
            return new BackUpAbleResponseMessage(isFile(tid));
        } else if (msg instanceof BackUpStartRequestMessage) {
            Log.d(TAG, "receive BackUpStartRequestMessage");

            BackUpStartRequestMessage abReq = (BackUpStartRequestMessage) msg;
            boolean result = startBackup(abReq.getTid(), abReq.getCount(), abReq.getSize());
            Log.d(TAG, "return BackUpStartResponseMessage result : " + result);
            return new BackUpStartResponseMessage(result);
        } else if (msg instanceof BackUpDataMessage) {
            Log.d(TAG, "receive BackUpDataMessage");

            BackUpDataMessage dataMsg = (BackUpDataMessage) msg;
            boolean result = writeBinary(dataMsg.getPosition(), dataMsg.getData());
            // A failed write ends the session, so later data messages also fail until a new start
            // request arrives.
            if (!result) {
                Log.d(TAG, "result false reset data");
                _file = null;
                _tid = null;
                _countBinary = 0;
            }
            Log.d(TAG, "return BackUpDataResultMessage result : " + result);
            return new BackUpDataResultMessage(dataMsg.getPosition(), result);
        } else if (msg instanceof BackUpEndMessage) {
            Log.d(TAG, "receive BackUpEndMessage");

            // endBackUp already clears _file; the lines after it reset the tid and the count as
            // well.
            endBackUp(true);
            _file = null;
            _tid = null;
            _countBinary = 0;
        } else if (msg instanceof RecoverRequestMessage) {
            Log.d(TAG, "receive RecoverRequestMessage");
            // A recovery is refused while any session, backup or recovery, holds _file.
            if (_file == null) {
                _tid = ((RecoverRequestMessage) msg).getTid();
                File f = getFile(_tid);
                if (isInRootDir(f) && f.isFile()) {
                    long size = f.length();
                    // One more than the number of whole chunks: 150000 bytes gives 2 + 1 = 3. A
                    // length that is an exact multiple, such as 131072, also gives 3, and the last
                    // chunk is then empty.
                    _countBinary = (int) (size / PARTITION_SIZE) + 1;
                    // The size travels as an int in the reply, so a longer file is refused.
                    if (size < 0 || size > Integer.MAX_VALUE) {
                        _tid = null;
                        Log.d(TAG, "return RecoverResponseMessage false");
                        return new RecoverResponseMessage(false, 0, 0);
                    }
                    _file = f;
                    Log.d(TAG, "return RecoverResponseMessage count : " + _countBinary + ", size : " + size);
                    return new RecoverResponseMessage(true, _countBinary, (int) size);
                } else {
                    _tid = null;
                    return new RecoverResponseMessage(false, 0, 0);
                }
            } else
                return new RecoverResponseMessage(false, 0, 0);
        } else if (msg instanceof RecoverStartMessage) {
            RecoverStartMessage startMsg = (RecoverStartMessage) msg;

            Log.d(TAG, "receive RecoverStartMessage : ret = " + startMsg.getResult());
            // The peer confirms it is ready. The first chunk goes out immediately, and each later
            // one waits for a RecoverDataResultMessage.
            if (startMsg.getResult()) {
                Log.d(TAG, "return RecoverDataMessage index : 0");
                return new RecoverDataMessage(0, getData(0));
            } else {
                // error handle, clear
                _file = null;
                _tid = null;
                _countBinary = 0;
            }
        } else if (msg instanceof RecoverDataResultMessage) {
            RecoverDataResultMessage resultMsg = (RecoverDataResultMessage) msg;
            Log.d(TAG, "receive RecoverDataResultMessage result : " + resultMsg.getResult());
            if (resultMsg.getResult()) {
                // Each acknowledged position triggers the chunk after it. With 3 chunks,
                // acknowledgements 0, 1 and 2 send indexes 1, 2 and 3, and getData answers index 3
                // with an empty array. Acknowledging 3 ends the session with RecoverEndMessage.
                if (_countBinary > resultMsg.getPosition()) {
                    int index = resultMsg.getPosition() + 1;
                    Log.d(TAG, "return RecoverDataMessage index : " + index);
                    return new RecoverDataMessage(index, getData(index));
                } else {
                    // result end.
                    _file = null;
                    _tid = null;
                    _countBinary = 0;
                    Log.d(TAG, "return RecoverEndMessage");
                    return new RecoverEndMessage();
                }
            } else {
                // A failed acknowledgement also ends the recovery, with the same end message.
                _file = null;
                _tid = null;
                _countBinary = 0;
                Log.d(TAG, "return RecoverEndMessage");
                return new RecoverEndMessage();
            }
        }

        return null;
    }

    /**
     * Path of the saved backup for tid, not yet checked against the root.
     */
    private File getFile(String tid) {
        return new File(_rootDir.getAbsoluteFile() + "/" + String.format(NAME_FORMAT_SETTING, tid));
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The appended separator
     * keeps a sibling such as "backup_temp" from matching "backup", and the root itself does not
     * match. Any I/O error counts as outside.
     */
    private boolean isInRootDir(File file) {
        try {
            String root = _rootDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads chunk index of _file. It skips index * PARTITION_SIZE bytes and reads the smaller of
     * PARTITION_SIZE and the bytes left, so index 2 of a 150000-byte file skips 131072 and returns
     * 18928 bytes.
     */
    private byte[] getData(int index) throws IOException {
        Log.d(TAG, "getData(" + index + ")");
        if (index < _countBinary) {
            long skip = index * PARTITION_SIZE;
            long dataCount = _file.length() - skip;
            int max = (int) (dataCount < PARTITION_SIZE ? dataCount : PARTITION_SIZE);
            byte[] buffer = new byte[max];
            try (FileInputStream in = new FileInputStream(_file)) {
                in.skip(skip);
                in.read(buffer);
            }
            Log.d(TAG, "read binary size : " + buffer.length);
            return buffer;
        } else {
            // Indexes at or past _countBinary yield an empty array rather than an exception.
            Log.d(TAG, "over index : " + index + ", max index : " + _countBinary);
            return new byte[0];
        }
    }
}

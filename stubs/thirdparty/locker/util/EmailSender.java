// Stand-in for the app-locker library's mail sender (thirdparty.locker.util.EmailSender) and its mail server,
// which are not available here.
package thirdparty.locker.util;

import com.dalrotor.scannertool.app.ApplicationEx;
import com.dalrotor.scannertool.model.event.ResultHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import de.greenrobot.event.EventBus;

/**
 * "Sends" the password reminder by writing the message (and any attached picture) to the outbox
 * folder under the app's files folder. Works on its own thread, then posts a ResultHolder:
 * SUCCCESS when written, FAIL when there is no address or the write failed.
 */
public class EmailSender {
    private static final String SUBJECT = "Your app lock password";

    /** Mails the pattern picture. */
    public static void sendEmail(String address, File image) {
        send(address, "Your app lock pattern is in the attached picture.", image);
    }

    /** Mails the digit password. */
    public static void sendEmail(String address, String password) {
        send(address, "Your app lock password is " + password + ".", null);
    }

    private static void send(final String address, final String body, final File attachment) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultHolder.ResultCode result = ResultHolder.ResultCode.FAIL;
                if (address != null && address.length() > 0) {
                    try {
                        write(address, body, attachment);
                        result = ResultHolder.ResultCode.SUCCCESS;
                    } catch (IOException e) {
                        result = ResultHolder.ResultCode.FAIL;
                    }
                }
                EventBus.getDefault().post(new ResultHolder(result));
            }
        }, "EmailSender").start();
    }

    private static void write(String address, String body, File attachment) throws IOException {
        File outbox = new File(ApplicationEx.getInstance().getFilesDir(), "outbox");
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("cannot create " + outbox);
        }
        String name = String.valueOf(System.currentTimeMillis());
        StringBuilder message = new StringBuilder()
                .append("To: ").append(address).append('\n')
                .append("Subject: ").append(SUBJECT).append('\n');
        if (attachment != null) {
            String attachmentName = name + "_" + attachment.getName();
            copy(attachment, new File(outbox, attachmentName));
            message.append("Attachment: ").append(attachmentName).append('\n');
        }
        message.append('\n').append(body).append('\n');
        OutputStream out = new FileOutputStream(new File(outbox, name + ".eml"));
        try {
            out.write(message.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

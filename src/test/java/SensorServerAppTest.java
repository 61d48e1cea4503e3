import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class SensorServerAppTest extends SwingDriver {

    /**
     * The click runs synchronously on the event thread, so when this returns the start handler has
     * already run and callers can connect.
     */
    static Window startServer() throws Exception {
        SensorServerApp.main(new String[0]);
        Window server = window("Server Giám Sát Cảm Biến");
        invokeAndWait(() -> button(server, "Bắt đầu Server").doClick());
        return server;
    }

    /**
     * An accepted connection means true and a refused one (ConnectException) means false. Other
     * I/O errors are rethrown unchecked so they fail the test instead of counting as not
     * listening; the probe socket is closed at once.
     */
    static boolean listening() {
        try (Socket probe = new Socket("127.0.0.1", 12345)) {
            return true;
        } catch (ConnectException e) {
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void startReportsPortInUseThenListens() throws Exception {
        SensorServerApp.main(new String[0]);
        Window server = window("Server Giám Sát Cảm Biến");
        // Holding the port with this test's own ServerSocket makes the server's start fail. The
        // status label is checked right after the synchronous click, while the log entry is polled
        // for.
        try (ServerSocket taken = new ServerSocket(12345)) {
            invokeAndWait(() -> button(server, "Bắt đầu Server").doClick());
            assertTrue(label(server, "Trạng thái Server:").endsWith("Lỗi khởi động"));
            waitFor("start error logged", () -> log(server).contains("Lỗi khi khởi động Server"));
        }
        // The try block has released the port, so this second start is expected to succeed, which
        // is confirmed by the status label and a real connection.
        invokeAndWait(() -> button(server, "Bắt đầu Server").doClick());
        assertTrue(label(server, "Trạng thái Server:").endsWith("Đang chạy & Lắng nghe"));
        assertTrue(listening());
    }

    @Test
    void receivedLinesShowValuesAndWarn() throws Exception {
        Window server = startServer();
        Component led = find(server, SensorServerApp.LedPanel.class, l -> true);
        try (Socket client = new Socket("127.0.0.1", 12345);
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            out.println("TEMP:35");
            out.println("GAS:800");
            waitFor("values shown", () -> label(server, "Nhiệt độ:").equals("Nhiệt độ: 35.0°C")
                    && label(server, "Khí Gas:").equals("Khí Gas: 800 ppm"));
            // 800 ppm is over the default gas threshold, so a warning and a red LED are expected.
            waitFor("warning", () -> log(server).contains("CẢNH BÁO") && ledColor(led).equals(Color.RED));
            out.println("TEMP:abc");
            // A non-numeric value is logged together with the whole line it came from.
            waitFor("parse error", () -> log(server).contains("Lỗi phân tích dữ liệu: TEMP:abc"));
            out.println("TEMP:25");
            out.println("GAS:100");
            // 25 and 100 are below both default thresholds, so the LED must return to gray.
            waitFor("LED gray below thresholds", () -> ledColor(led).equals(Color.GRAY));
        }
    }

    @Test
    void thresholdsReevaluateLedAndRejectNonNumbers() throws Exception {
        Window server = startServer();
        Component led = find(server, SensorServerApp.LedPanel.class, l -> true);
        List<JTextField> fields = all(server, JTextField.class);
        // The first two text fields in component order are taken as the temperature and gas
        // thresholds.
        JTextField temp = fields.get(0), gas = fields.get(1);
        try (Socket client = new Socket("127.0.0.1", 12345);
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            out.println("GAS:800");
            waitFor("LED red", () -> ledColor(led).equals(Color.RED));
            // postActionEvent fires the field's action listeners as Enter would. Raising the gas
            // threshold to 1000 turns the LED gray for the earlier 800 reading without any new
            // data being sent.
            invokeAndWait(() -> { gas.setText("1000"); gas.postActionEvent(); });
            waitFor("LED gray", () -> ledColor(led).equals(Color.GRAY));
            invokeAndWait(() -> { temp.setText("abc"); temp.postActionEvent(); });
            waitFor("error logged", () -> log(server).contains("Lỗi: Ngưỡng nhiệt độ không hợp lệ"));
            // A rejected threshold restores the field to the previous value "30.0", while the
            // accepted gas entry stays as typed, "1000", not reformatted.
            assertEquals("30.0", temp.getText());
            assertEquals("1000", gas.getText());
        }
    }

    @Test
    void stopClosesClientsAndPortAndResetsValues() throws Exception {
        Window server = startServer();
        Component led = find(server, SensorServerApp.LedPanel.class, l -> true);
        try (Socket client = new Socket("127.0.0.1", 12345);
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            out.println("TEMP:35");
            waitFor("LED red", () -> ledColor(led).equals(Color.RED));
            invokeAndWait(() -> button(server, "Dừng Server").doClick());
            waitFor("values reset", () -> label(server, "Nhiệt độ:").equals("Nhiệt độ: N/A")
                    && label(server, "Khí Gas:").equals("Khí Gas: N/A") && ledColor(led).equals(Color.GRAY));
            // A read result of -1 is end of stream, proving the server closed this client's
            // connection when it stopped.
            assertEquals(-1, client.getInputStream().read());
        }
        waitFor("port closed", () -> !listening());
    }

    @Test
    void closingAsksAndStopsOnYes() throws Exception {
        Window server = startServer();
        closeAndAnswerYes(server, "Bạn có muốn thoát ứng dụng Server không?");
        waitFor("window closed", () -> !server.isDisplayable());
        // Answering yes must close the window and also release the listening port.
        waitFor("port closed", () -> !listening());
    }
}

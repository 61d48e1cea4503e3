/*
 * Drives the simulator window end to end through SwingDriver. Each test launches the app through
 * its main method, finds the window by its exact title, clicks buttons on the event thread with
 * invokeAndWait, and then polls labels, log text and LED pixels until they reach the expected
 * state or the ten-second wait fails. Tests that need a peer start the sensor server through
 * SensorServerAppTest.startServer and read results from both windows. Windows are process-wide, so
 * each test relies on SwingDriver's after-each step to stop running connections and dispose every
 * window before the next test opens new ones.
 */
import static javax.swing.SwingUtilities.invokeAndWait;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class ESP32SimulatorAppTest extends SwingDriver {

    /**
     * Waits until a showing window with this exact title appears, so it also works when main
     * builds the UI later on the event thread.
     */
    static Window startSimulator() throws Exception {
        ESP32SimulatorApp.main(new String[0]);
        return window("RTOS-Group7 - Giả Lập ESP32");
    }

    /**
     * Keeps only digits and dots from the matching label, so "Khí Gas: 800 ppm" becomes "800" and
     * "Nhiệt độ: 35.0°C" becomes "35.0".
     */
    static double value(Window root, String prefix) {
        return Double.parseDouble(label(root, prefix).replaceAll("[^0-9.]", ""));
    }

    @Test
    void opensAtTheSizeOfItsImage() throws Exception {
        Window simulator = startSimulator();
        // Only lower bounds are checked, so a larger window also passes, and the failure message
        // shows the actual size.
        assertTrue(simulator.getWidth() >= 800 && simulator.getHeight() >= 530, simulator.getSize().toString());
    }

    @Test
    void startWithoutServerLogsErrorAndStops() throws Exception {
        // No server is started here, so the connection attempt is expected to fail, and the start
        // button must be enabled again afterwards.
        Window simulator = startSimulator();
        invokeAndWait(() -> button(simulator, "Bắt đầu").doClick());
        waitFor("connect error", () -> log(simulator).contains("Error connecting to server"));
        assertTrue(button(simulator, "Bắt đầu").isEnabled());
    }

    @Test
    void serverClosingConnectionStopsSimulation() throws Exception {
        Window server = SensorServerAppTest.startServer();
        Window simulator = startSimulator();
        invokeAndWait(() -> button(simulator, "Bắt đầu").doClick());
        // Stopping the server only after its log shows client data ensures the connection was
        // established and in use when it is cut.
        waitFor("connected", () -> log(server).contains("Nhận từ Client"));
        invokeAndWait(() -> button(server, "Dừng Server").doClick());
        waitFor("socket error", () -> log(simulator).contains("Socket error during simulation"));
        // Both conditions sit in one poll because shutdown finishes asynchronously after the
        // socket error is logged.
        waitFor("stopped", () -> button(simulator, "Bắt đầu").isEnabled() && log(simulator).contains("Simulation stopped completely."));
    }

    @Test
    void autoModeReadingsReachServer() throws Exception {
        Window server = SensorServerAppTest.startServer();
        Window simulator = startSimulator();
        invokeAndWait(() -> button(simulator, "Bắt đầu").doClick());
        // Waits until neither server label still ends in N/A, meaning at least one reading of each
        // kind arrived; the ranges below are the bounds accepted for generated values.
        waitFor("readings on server", () -> !label(server, "Nhiệt độ:").endsWith("N/A")
                && !label(server, "Khí Gas:").endsWith("N/A"));
        double temp = value(server, "Nhiệt độ:"), gas = value(server, "Khí Gas:");
        assertTrue(temp >= 20 && temp <= 60, "temperature " + temp);
        assertTrue(gas >= 200 && gas <= 10000, "gas " + gas);
    }

    @Test
    void manualModeSendsTypedValues() throws Exception {
        Window server = SensorServerAppTest.startServer();
        Window simulator = startSimulator();
        List<JTextField> fields = all(simulator, JTextField.class);
        // The first two text fields in depth-first component order are taken as the DHT11 and MQ2
        // inputs, so this depends on the layout order.
        JTextField dht11 = fields.get(0), mq2 = fields.get(1);
        invokeAndWait(() -> button(simulator, "Thủ công").doClick());
        assertFalse(button(simulator, "Tự động").isSelected());
        // Typing and clicking happen in one event-thread task, so start sees both values already
        // set.
        invokeAndWait(() -> { dht11.setText("42"); mq2.setText("900"); button(simulator, "Bắt đầu").doClick(); });
        Component led = find(server, SensorServerApp.LedPanel.class, l -> true);
        // 42 must appear as "42.0°C" and 900 as "900 ppm". Both exceed the server's default
        // thresholds, so the LED is expected red.
        waitFor("typed values on server", () -> label(server, "Nhiệt độ:").equals("Nhiệt độ: 42.0°C")
                && label(server, "Khí Gas:").equals("Khí Gas: 900 ppm") && ledColor(led).equals(Color.RED));
        // Changing the field while running must produce an input error, so manual values are read
        // again during the simulation, not only at start.
        invokeAndWait(() -> dht11.setText("9x"));
        waitFor("input error", () -> log(simulator).contains("Input error"));
        invokeAndWait(() -> button(simulator, "Tự động").doClick());
        // Switching back to automatic is expected to empty and disable both manual fields.
        waitFor("fields cleared and disabled", () -> !dht11.isEnabled() && !mq2.isEnabled()
                && dht11.getText().isEmpty() && mq2.getText().isEmpty());
    }

    @Test
    void stopClosesConnectionAndResetsValueBoxes() throws Exception {
        Window server = SensorServerAppTest.startServer();
        Window simulator = startSimulator();
        // The value boxes are identified as the labels whose text is exactly N/A before anything
        // is sent, and exactly two are expected.
        List<JLabel> valueBoxes = all(simulator, JLabel.class).stream().filter(l -> "N/A".equals(l.getText())).toList();
        assertEquals(2, valueBoxes.size());
        invokeAndWait(() -> button(simulator, "Bắt đầu").doClick());
        waitFor("values sent", () -> valueBoxes.stream().noneMatch(l -> l.getText().equals("N/A")));
        invokeAndWait(() -> button(simulator, "Dừng").doClick());
        waitFor("server sees disconnect", () -> log(server).contains("đã ngắt kết nối."));
        // Stopping must both end the server-side connection and put each value box back to N/A.
        waitFor("value boxes reset", () -> valueBoxes.stream().allMatch(l -> l.getText().equals("N/A")));
    }

    @Test
    void closingAsksAndClosesOnYes() throws Exception {
        Window simulator = startSimulator();
        closeAndAnswerYes(simulator, "Bạn có muốn thoát ứng dụng không?");
        // isDisplayable turns false only once the window has been disposed, not merely hidden.
        waitFor("window closed", () -> !simulator.isDisplayable());
    }
}

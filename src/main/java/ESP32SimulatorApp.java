import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Swing frame that stands in for an ESP32 board. It connects to a TCP server on HOST:PORT and
 * sends "TEMP:<int>" every 2 s and "GAS:<int>" every 1 s, one line each.
 */
public class ESP32SimulatorApp extends JFrame {
    private Socket clientSocket;
    private PrintWriter out;
    private BufferedReader in; 
    /**
     * Written on the event thread by start/stop and read by the simulation thread, so it must stay
     * volatile or the loop may never see a stop.
     */
    private volatile boolean isRunning = false;
    private Thread simulationThread;

    private final String HOST = "127.0.0.1"; // Mặc định localhost
    private final int PORT = 12345; // Mặc định port

    // UI Components
    private JButton startButton;
    private JButton stopButton;
    private JLabel statusLabel;
    private JCheckBox autoModeCheckbox;
    private JCheckBox manualModeCheckbox;
    private JTextField dht11Entry;
    private JTextField mq2Entry;
    private JPanel manualInputPanel;
    private JLabel dht11ValueLabel;
    private JLabel mq2ValueLabel;
    private LedPanel dht11LedPanel;
    private LedPanel mq2LedPanel;
    private JTextArea logArea;
    private JScrollPane logScrollPane;

    // Simulation parameters
    private boolean autoMode = true;
    /**
     * NaN means "no temperature"; the send check uses isNaN, because NaN never equals itself.
     */
    private double manualDht11Value = Double.NaN;
    /**
     * -1 means "no gas value"; the MQ2 send check compares against this exact value.
     */
    private int manualMq2Value = -1;
    private long lastDht11SendTime = 0;
    private long lastMq2SendTime = 0;
    private double currentTemperature = Double.NaN;
    private int currentGas = -1;

    private final Random random = new Random();

    public ESP32SimulatorApp() {
        setTitle("RTOS-Group7 - Giả Lập ESP32");
        // Closing is handled by onClosing() after confirmation
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false); // Prevent resizing

        // Load background image
        ImageIcon icon = new ImageIcon("123.gif");
        JLabel iconLabel = new JLabel(icon);
        // With a null layout nothing is placed automatically, so every child added later needs its
        // own setBounds or it stays at size 0.
        iconLabel.setLayout(null); // Use absolute positioning for content on top of image

        // Set the content pane to the image label and size the frame to the image
        setSize(icon.getIconWidth(), icon.getIconHeight());
        setContentPane(iconLabel); // Add image as the main content pane

        createWidgets();
        updateManualInputState(); // Initial state for manual inputs based on default mode
    }

    private void createWidgets() {
        // Panel chứa điều khiển chính (giả lập mainFrame) - Position near top left
        JPanel mainFrame = new JPanel();
        mainFrame.setLayout(new BoxLayout(mainFrame, BoxLayout.Y_AXIS));
        mainFrame.setBackground(new Color(214, 234, 248, 200)); // Vivid background with transparency
        mainFrame.setBorder(BorderFactory.createRaisedBevelBorder()); // Bevel (nổi)
        // Set absolute bounds
        mainFrame.setBounds(10, 10, 250, 200); // x, y, width, height
        // Add this panel to the content pane
        getContentPane().add(mainFrame);

        // Title "GIẢ LẬP ESP32" - Top of mainFrame
        JLabel titleLabel = new JLabel("GIẢ LẬP ESP32");
        titleLabel.setFont(new Font("Inter", Font.BOLD, 14));
        titleLabel.setForeground(new Color(51, 51, 51)); // Dark text
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainFrame.add(titleLabel);

        // Buttons frame - Below title
        JPanel buttonFrame = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        buttonFrame.setBackground(mainFrame.getBackground()); // Match background

        startButton = new JButton("Bắt đầu");
        startButton.setBackground(new Color(76, 175, 80)); // Vivid green
        startButton.setForeground(Color.WHITE);
        startButton.setFont(new Font("Inter", Font.BOLD, 10));
        startButton.addActionListener(e -> startSimulation());
        buttonFrame.add(startButton);

        stopButton = new JButton("Dừng");
        stopButton.setBackground(new Color(244, 67, 54)); // Vivid red
        stopButton.setForeground(Color.WHITE);
        stopButton.setFont(new Font("Inter", Font.BOLD, 10));
        stopButton.setEnabled(false);
        stopButton.addActionListener(e -> stopSimulation());
        buttonFrame.add(stopButton);

        mainFrame.add(buttonFrame);

        // Status label - Below buttons
        statusLabel = new JLabel("Trạng thái: Chưa chạy");
        statusLabel.setFont(new Font("Inter", Font.PLAIN, 9));
        statusLabel.setForeground(Color.BLUE);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        mainFrame.add(statusLabel);

        // Mode frame - Below status label
        JPanel modeFrame = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        modeFrame.setBackground(mainFrame.getBackground()); // Match background
        JLabel modeLabel = new JLabel("Chế độ:");
        modeLabel.setFont(new Font("Inter", Font.BOLD, 10));
        modeFrame.add(modeLabel);

        autoModeCheckbox = new JCheckBox("Tự động", true);
        autoModeCheckbox.setBackground(mainFrame.getBackground()); // Match background
        autoModeCheckbox.addActionListener(e -> toggleMode("auto"));
        modeFrame.add(autoModeCheckbox);

        manualModeCheckbox = new JCheckBox("Thủ công", false);
        manualModeCheckbox.setBackground(mainFrame.getBackground()); // Match background
        manualModeCheckbox.addActionListener(e -> toggleMode("manual"));
        modeFrame.add(manualModeCheckbox);

        mainFrame.add(modeFrame);

        // Manual input frame - Below mode frame
        manualInputPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        manualInputPanel.setBackground(mainFrame.getBackground()); // Match background
        manualInputPanel.add(new JLabel("DHT11:"));
        dht11Entry = new JTextField(8);
        manualInputPanel.add(dht11Entry);
        manualInputPanel.add(new JLabel("MQ2:"));
        mq2Entry = new JTextField(8);
        manualInputPanel.add(mq2Entry);

        mainFrame.add(manualInputPanel);

        // Info Panel (RTOS-Group7 logo) - Top right
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBackground(new Color(214, 234, 248, 200)); // Vivid background, matching mainFrame
        infoPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK)); // Black solid border
        // Right edge of the frame minus 200, leaving a 10 px margin for the 190 px wide panel.
        infoPanel.setBounds(getWidth() - 200, 10, 190, 120); // Position near top right

        JLabel logoLabel = new JLabel("Nhóm 7");
        logoLabel.setFont(new Font("Inter", Font.BOLD, 10));
        logoLabel.setBackground(infoPanel.getBackground()); // Ensure label background matches
        logoLabel.setAlignmentX(Component.LEFT_ALIGNMENT); // Adjust alignment to left
        infoPanel.add(logoLabel);
        infoPanel.add(new JLabel("Phạm Quốc Bảo"));
        infoPanel.add(new JLabel("Hoàng Minh Khoa"));

        infoPanel.add(new JLabel("Host: " + HOST));
        infoPanel.add(new JLabel("Port: " + PORT));

        // Give labels within the info panel padding and the panel's background
        for (Component comp : infoPanel.getComponents()) {
            if (comp instanceof JLabel) {
                ((JLabel)comp).setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5)); // Add some padding
                ((JLabel)comp).setBackground(infoPanel.getBackground()); // Match background
            }
        }
        getContentPane().add(infoPanel);

        // Log Frame - Bottom left
        JPanel logPanelContainer = new JPanel(new BorderLayout());
        logPanelContainer.setBackground(new Color(255, 248, 220, 200)); // Vivid background with transparency
        logPanelContainer.setBorder(BorderFactory.createLoweredBevelBorder()); // Bevel (lõm)
        
        // 250 up from the bottom for a 240 px tall panel, leaving a 10 px bottom margin.
        logPanelContainer.setBounds(10, getHeight() - 250, 350, 240); // Position near bottom left

        JLabel logLabel = new JLabel("Nhật ký Gửi dữ liệu:");
        logLabel.setFont(new Font("Inter", Font.BOLD, 10));
        logLabel.setBackground(logPanelContainer.getBackground()); // Match background
        logPanelContainer.add(logLabel, BorderLayout.NORTH);

        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setBackground(Color.WHITE); // White background
        logArea.setForeground(new Color(51, 51, 51)); // Dark text
        logScrollPane = new JScrollPane(logArea);
        logPanelContainer.add(logScrollPane, BorderLayout.CENTER);

        getContentPane().add(logPanelContainer);

        // Output Indicator Panel (Trạng thái) - Bottom right
        JPanel trangThaiPanel = new JPanel();
        trangThaiPanel.setLayout(new BoxLayout(trangThaiPanel, BoxLayout.Y_AXIS));
        trangThaiPanel.setBackground(Color.WHITE);
        trangThaiPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK)); // Black solid border
        trangThaiPanel.setBounds(getWidth() - 200, getHeight() - 150, 190, 140); // Position near bottom right

        JLabel trangThaiLabel = new JLabel("Trạng thái");
        trangThaiLabel.setFont(new Font("Inter", Font.BOLD, 12));
        trangThaiLabel.setBackground(Color.WHITE);
        trangThaiLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        trangThaiPanel.add(trangThaiLabel);

        // DHT11 Status (Union with value display)
        JPanel dhtStatusFrame = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        dhtStatusFrame.setBackground(Color.WHITE);
        JLabel dhtIndicatorLabel = new JLabel("DHT11"); // Indicator text
        dhtStatusFrame.add(dhtIndicatorLabel);
        dht11ValueLabel = new JLabel("N/A"); // Value display
        dht11ValueLabel.setFont(new Font("Inter", Font.BOLD, 10));
        dht11ValueLabel.setForeground(Color.BLUE);
        dht11ValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK)); // Add border to make it look like a box
        dht11ValueLabel.setPreferredSize(new Dimension(80, 20)); // Adjust size for value initially
        dhtStatusFrame.add(dht11ValueLabel);
        trangThaiPanel.add(dhtStatusFrame);

        // MQ2 Status (Union with value display)
        JPanel mqStatusFrame = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        mqStatusFrame.setBackground(Color.WHITE);
        JLabel mqIndicatorLabel = new JLabel("MQ2"); // Indicator text
        mqStatusFrame.add(mqIndicatorLabel);
        mq2ValueLabel = new JLabel("N/A"); // Value display
        mq2ValueLabel.setFont(new Font("Inter", Font.BOLD, 10));
        mq2ValueLabel.setForeground(Color.BLUE);
        mq2ValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK)); // Add border to make it look like a box
        mq2ValueLabel.setPreferredSize(new Dimension(80, 20)); // Adjust size
        mqStatusFrame.add(mq2ValueLabel);
        trangThaiPanel.add(mqStatusFrame);

        getContentPane().add(trangThaiPanel);

        // Add LED panels directly to the main content pane (iconLabel)
        int ledSize = 20; // Define LED size for centering
        // Centered on image coordinates (779, 378) for DHT11, (779, 508) for MQ2
        dht11LedPanel = new LedPanel(ledSize);
        // setBounds takes the top-left corner, so half the size is subtracted to centre the LED.
        // For example 779 - 10 = 769 and 378 - 10 = 368 give a 20x20 box centred on (779, 378).
        dht11LedPanel.setBounds(779 - ledSize/2, 378 - ledSize/2, ledSize, ledSize);
        getContentPane().add(dht11LedPanel);

        mq2LedPanel = new LedPanel(ledSize);
        mq2LedPanel.setBounds(779 - ledSize/2, 508 - ledSize/2, ledSize, ledSize);
        getContentPane().add(mq2LedPanel);
    }

    // LED Panel class for drawing LEDs
    class LedPanel extends JPanel {
        private Color ledColor = Color.GRAY;
        private int size;

        public LedPanel(int size) {
            this.size = size;
            setPreferredSize(new Dimension(size, size));
            // Not opaque, so the background image shows around the circle.
            setOpaque(false); // Make background transparent
        }

        public void setLedColor(Color color) {
            this.ledColor = color;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(ledColor);
            // Draw with a slight offset for inner border
            g2.fillOval(2, 2, size - 4, size - 4); // Fill slightly smaller
            g2.setColor(Color.DARK_GRAY); // Border color for contrast
            g2.drawOval(2, 2, size - 4, size - 4);
        }
    }

    // Phương thức ghi log vào vùng nhật ký
    private void logMessage(String message, Color color) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength()); // Cuộn xuống
        });
    }

    /**
     * Keeps the two checkboxes mutually exclusive: unticking one ticks the other, so exactly one
     * mode is always selected.
     */
    private void toggleMode(String mode) {
        if (mode.equals("auto")) {
            if (autoModeCheckbox.isSelected()) {
                manualModeCheckbox.setSelected(false);
                autoMode = true;
            } else {
                manualModeCheckbox.setSelected(true);
                autoMode = false;
            }
        } else if (mode.equals("manual")) {
            if (manualModeCheckbox.isSelected()) {
                autoModeCheckbox.setSelected(false);
                autoMode = false;
            } else {
                autoModeCheckbox.setSelected(true);
                autoMode = true;
            }
        }
        updateManualInputState();
    }

    private void updateManualInputState() {
         // Leaving manual mode clears both fields. The simulation thread then sees empty text only
         // if it is in manual mode, and autoMode is already true by then.
         SwingUtilities.invokeLater(() -> {
             if (manualModeCheckbox.isSelected()) {
                 dht11Entry.setEnabled(true);
                 dht11Entry.setBackground(Color.WHITE); // Set background to white when enabled
                 mq2Entry.setEnabled(true);
                 mq2Entry.setBackground(Color.WHITE); // Set background to white when enabled
             } else {
                 dht11Entry.setEnabled(false);
                 dht11Entry.setBackground(Color.LIGHT_GRAY); // Indicate disabled state
                 mq2Entry.setEnabled(false);
                 mq2Entry.setBackground(Color.LIGHT_GRAY); // Indicate disabled state
                 dht11Entry.setText("");
                 mq2Entry.setText("");
                 manualDht11Value = Double.NaN;
                 manualMq2Value = -1;
             }
         });
    }

    private void updateLed(LedPanel ledPanel, Color color) {
        // Both helpers post to the event thread because the simulation thread calls them.
        SwingUtilities.invokeLater(() -> ledPanel.setLedColor(color));
    }

    private void updateSensorValueLabel(JLabel label, String text, Color color) {
        SwingUtilities.invokeLater(() -> {
            label.setText(text);
            label.setForeground(color);
        });
    }

    // Phương thức bắt đầu mô phỏng
    private void startSimulation() {
        if (isRunning) {
            logMessage("Simulation is already running.", Color.ORANGE);
            return;
        }

        // This is set before connecting because the failure path calls stopSimulation, which
        // returns early unless isRunning is true; that call is what restores the buttons.
        isRunning = true;
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        statusLabel.setText("Trạng thái: Đang chạy..."); 
        statusLabel.setForeground(Color.ORANGE); 
        logMessage("Starting simulation...", Color.BLUE);

        // Reset indicators và giá trị
        updateLed(dht11LedPanel, Color.GRAY);
        updateLed(mq2LedPanel, Color.GRAY);
        updateSensorValueLabel(dht11ValueLabel, "N/A", Color.BLUE); 
        updateSensorValueLabel(mq2ValueLabel, "N/A", Color.BLUE); 

        // Back-dating by 2100 ms makes currentTime - last >= 2000 true on the first loop pass, so
        // data goes out at once. The MQ2 line does the same with 1100 against 1000.
        lastDht11SendTime = System.currentTimeMillis() - 2100; // Đảm bảo gửi ngay lần đầu
        lastMq2SendTime = System.currentTimeMillis() - 1100; // Đảm bảo gửi ngay lần đầu

        try {
            // Connecting runs on the event thread, so the window does not respond until the
            // connection succeeds or fails.
            clientSocket = new Socket(HOST, PORT);
            // Autoflush only applies to println/printf/format. The loop uses print, so the data is
            // pushed out by the checkError call that follows.
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            logMessage("Connected to " + HOST + ":" + PORT, Color.GREEN);
            statusLabel.setText("Trạng thái: Đã kết nối & Đang chạy"); 
            statusLabel.setForeground(Color.GREEN); 

            simulationThread = new Thread(this::runSimulation);
            // A daemon thread, so a running loop does not keep the JVM alive after the window is
            // gone.
            simulationThread.setDaemon(true);
            simulationThread.start();

        } catch (IOException e) {
            logMessage("Error connecting to server: " + e.getMessage() + ". Make sure the server is running.", Color.RED);
            stopSimulation(); // Dừng nếu không kết nối được
        }
    }

    // Phương thức dừng mô phỏng
    private void stopSimulation() {
        // Reached twice when the loop fails after a user stop, and from onClosing when nothing
        // runs; this guard makes those calls only log.
        if (!isRunning) {
            logMessage("Simulation is not running.", Color.ORANGE);
            return;
        }

        isRunning = false; // Báo hiệu cho luồng dừng
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        statusLabel.setText("Trạng thái: Đã dừng"); 
        statusLabel.setForeground(Color.RED); 
        logMessage("Stopping simulation...", Color.BLUE);

        // Closing the socket makes the next checkError in the loop report an error. The loop then
        // exits, either because isRunning is already false or through the catch block.
        if (clientSocket != null) {
            try {
                clientSocket.close();
                logMessage("Connection closed.", Color.GREEN);
            } catch (IOException e) {
                logMessage("Error closing socket: " + e.getMessage(), Color.RED);
            } finally {
                clientSocket = null;
                out = null;
                in = null;
            }
        }
        
        updateLed(dht11LedPanel, Color.GRAY);
        updateLed(mq2LedPanel, Color.GRAY);
        updateSensorValueLabel(dht11ValueLabel, "N/A", Color.BLUE); 
        updateSensorValueLabel(mq2ValueLabel, "N/A", Color.BLUE); 

        logMessage("Simulation stopped completely.", Color.BLUE);
    }

    // Phương thức chạy mô phỏng (chạy trên luồng riêng)
    private void runSimulation() {
        // One pass every ~100 ms: read or generate values, update the labels, send whatever is
        // due, then set the LEDs.
        while (isRunning) {
            long currentTime = System.currentTimeMillis();

            Double tempToDisplay = null;
            Integer gasToDisplay = null;

            // Xử lý dữ liệu nhập từ chế độ Thủ công hoặc Tự động
            if (autoMode) {
                // Range is [20, 60) because nextDouble() is in [0, 1).
                tempToDisplay = 20.0 + 40.0 * random.nextDouble(); // Tự động nhiệt độ 20-60 đ
                // nextInt(9801) gives 0..9800, so the gas value is 200..10000 inclusive.
                gasToDisplay = 200 + random.nextInt(9801); // Tự động khí gas 200-10000
            } else {
                // Chế độ Thủ công - Dữ liệu hiển thị lấy từ các entry
                 try {
                    // The text fields are read from this worker thread, not from the event thread.
                    String tempStr = dht11Entry.getText();
                    String gasStr = mq2Entry.getText();

                    // An empty field clears the value so nothing is sent. An unparsable one
                    // throws: any value parsed before the throw is still used, and the rest keep
                    // their last value.
                    if (!tempStr.isEmpty()) {
                        tempToDisplay = Double.parseDouble(tempStr); // Cập nhật giá trị hiển thị
                    } else {
                        currentTemperature = Double.NaN; // Ô trống: không còn dữ liệu để gửi
                    }

                    if (!gasStr.isEmpty()) {
                        gasToDisplay = Integer.parseInt(gasStr); // Cập nhật giá trị hiển thị
                    } else {
                        currentGas = -1; // Ô trống: không còn dữ liệu để gửi
                    }
                } catch (NumberFormatException e) {
                     logMessage("Input error: Invalid temperature or gas value. Please enter numbers.", Color.RED);
                }
            }

             // Cập nhật displayed values labels
             if (tempToDisplay != null) {
                 currentTemperature = tempToDisplay; 
                 // The cast truncates, so 23.7 shows as "23°C" and is sent as "TEMP:23".
                 updateSensorValueLabel(dht11ValueLabel, String.format("%d°C", (int)currentTemperature), Color.BLUE); 
             }
             if (gasToDisplay != null) {
                  currentGas = gasToDisplay; 
                  updateSensorValueLabel(mq2ValueLabel, String.format("%d ppm", currentGas), Color.BLUE); 
             }

            // --- Xử lý gửi dữ liệu DHT11 (2 giây) ---
            try {
                // Chỉ gửi DHT nếu đã đủ thời gian từ lần gửi trước
                 boolean dhtSent = false; // Biến cờ để kiểm tra đã gửi trong chu kỳ này chưa
                // lastDht11SendTime advances only after a real send, so with no data this check
                // passes again on every 100 ms pass. In manual mode that repeats the warning each
                // time.
                if (currentTime - lastDht11SendTime >= 2000) {
                    // Gửi dữ liệu DHT nếu đã kết nối và có nhiệt độ hợp lệ
                    if (out != null && !Double.isNaN(currentTemperature)) {
                        String sendMessage = String.format("TEMP:%d\n", (int)currentTemperature);
                        out.print(sendMessage); // Gửi qua socket
                        // PrintWriter swallows I/O errors. checkError both flushes and reports
                        // them, so this is the only way a dropped connection is noticed.
                        if (out.checkError()) throw new IOException("Lost connection to server"); // checkError() cũng flush
                        logMessage(String.format("Sent DHT11: '%s'", sendMessage.trim()), new Color(128, 0, 128));
                        lastDht11SendTime = currentTime; // Cập nhật thời gian gửi
                        dhtSent = true; // Đánh dấu đã gửi DHT11 trong chu kỳ này
                    } else if (Double.isNaN(currentTemperature) && !autoMode) {
                         // Ghi log nếu chế độ thủ công và dữ liệu không hợp lệ khi cố gắng gửi
                         logMessage("Not enough valid DHT11 data to send (check manual input).", Color.ORANGE);
                    }
                }

                // Cập nhật indicator DHT11
                if (dhtSent) { // Chỉ bật xanh nếu đã gửi thành công trong lần lặp này
                    // Green only on the pass that sent, so the LED flashes for about one 100 ms
                    // tick every 2 s.
                    updateLed(dht11LedPanel, Color.GREEN);
                } else {
                    updateLed(dht11LedPanel, Color.GRAY);
                }


                // --- Xử lý gửi dữ liệu MQ2 (1 giây) ---
                 // Chỉ gửi MQ2 nếu đã đủ thời gian từ lần gửi trước
                 boolean mqSent = false; // Biến cờ để kiểm tra đã gửi trong chu kỳ này chưa
                 if (currentTime - lastMq2SendTime >= 1000) {
                    // Gửi dữ liệu MQ2 nếu đã kết nối và có giá trị gas hợp lệ
                    if (out != null && currentGas != -1) {
                        String sendMessage = String.format("GAS:%d\n", currentGas);
                         out.print(sendMessage); // Gửi qua socket
                         if (out.checkError()) throw new IOException("Lost connection to server"); // checkError() cũng flush
                        logMessage(String.format("Sent MQ2: '%s'", sendMessage.trim()), new Color(128, 0, 128));

                        lastMq2SendTime = currentTime; // Cập nhật thời gian gửi
                        mqSent = true; // Đánh dấu đã gửi MQ2 trong chu kỳ này
                    } else if (currentGas == -1 && !autoMode) {
                         // Ghi log nếu chế độ thủ công và dữ liệu không hợp lệ khi cố gắng gửi
                         logMessage("Not enough valid MQ2 data to send (check manual input).", Color.ORANGE);
                    }
                }

                // Cập nhật indicator MQ2
                 if (mqSent) { // Chỉ bật xanh nếu đã gửi thành công trong lần lặp này
                    // Same as DHT11: a short green flash about once per second.
                    updateLed(mq2LedPanel, Color.GREEN);
                 } else {
                    updateLed(mq2LedPanel, Color.GRAY);
                 }


            } catch (Exception e) {
                 // Bắt các lỗi khác có thể xảy ra trong khối try chính
                 if (isRunning) { // Chỉ ghi log nếu không phải là dừng chủ động
                    logMessage("Socket error during simulation: " + e.getMessage(), Color.RED);
                 }
                 // stopSimulation touches Swing components, so it is posted to the event thread
                 // instead of being called here.
                 SwingUtilities.invokeLater(this::stopSimulation); // Dừng mô phỏng khi có lỗi socket/gửi
                 break; // Thoát vòng lặp
            }

            // Ngắn nghỉ để tránh CPU 100%
            try {
                Thread.sleep(100); // Kiểm tra và cập nhật mỗi 100ms
            } catch (InterruptedException e) {
                // Restores the interrupt flag cleared by sleep, so code further up still sees the
                // interrupt.
                Thread.currentThread().interrupt();
                 logMessage("Simulation thread interrupted.", Color.RED);
                 isRunning = false; // Đảm bảo vòng lặp dừng
            }
        }
         logMessage("Simulation thread finished.", Color.BLUE);
    }


    // Xử lý sự kiện đóng cửa sổ
    private void onClosing() {
        // Runs because the default close operation is DO_NOTHING_ON_CLOSE. Answering "No" leaves
        // the window and the simulation running.
        if (JOptionPane.showConfirmDialog(this,
                "Bạn có muốn thoát ứng dụng không?", "Thoát", // Confirmation message in Vietnamese
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
           stopSimulation(); // Dừng và đóng kết nối/luồng
           dispose();
        }
    }


    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ESP32SimulatorApp app = new ESP32SimulatorApp();
            app.setVisible(true);

            // Add window listener to handle closing event
             app.addWindowListener(new WindowAdapter() {
                 @Override
                 public void windowClosing(WindowEvent e) {
                     app.onClosing();
                 }
             });
        });
    }
}

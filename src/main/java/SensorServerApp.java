/*
 * Runs a Swing window that acts as a TCP server for sensor readings. The start button opens a
 * listening socket on a fixed port, and a daemon thread accepts clients, each served by its own
 * handler thread. Each handler reads text lines, and lines beginning with TEMP: or GAS: are parsed
 * on the Swing event thread, shown in the current-value labels and compared with editable
 * thresholds. Two warning flags drive one LED, which is red when either reading exceeds its
 * threshold and gray otherwise. Stopping, or a confirmed window close, clears the running flag,
 * closes every socket and resets the readings to their unknown sentinels.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SensorServerApp extends JFrame {

    /**
     * Passed to new ServerSocket, which binds it on all local interfaces; startServer logs an
     * error if another process already holds the port.
     */
    private static final int PORT = 12345;
    /**
     * Appears only in the startup log text; the server socket is not bound to this address.
     */
    private static final String HOST = "127.0.0.1";

    private ServerSocket serverSocket;
    /**
     * The accept thread and every client thread use this as their loop condition; stopServer
     * clears it before closing sockets so the exceptions those closes trigger are not logged as
     * errors.
     */
    private boolean isServerRunning = false;
    private Thread serverAcceptThread;
    /**
     * Copy-on-write so stopServer can iterate it while client threads remove themselves from their
     * finally blocks without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ClientHandler> connectedClients = new CopyOnWriteArrayList<>();

    private JButton startServerButton;
    private JButton stopServerButton;
    private JLabel serverStatusLabel;
    private JTextArea logArea;
    private JScrollPane logScrollPane;
    private JTextField tempThresholdEntry;
    private JTextField gasThresholdEntry;
    private LedPanel warningLedPanel;
    private JLabel currentTempLabel;
    private JLabel currentGasLabel;

    /**
     * Only readings strictly greater than a threshold raise a warning; equal values do not.
     * updateThresholds replaces each value only when its field parses.
     */
    private double tempWarningThreshold = 30.0;
    private int gasWarningThreshold = 500;

    /**
     * NaN and -1 mean no reading yet, so updateThresholds leaves warnings off before data arrives;
     * a received gas value of -1 is treated the same as no reading.
     */
    private double currentTemperatureValue = Double.NaN;
    private int currentGasValue = -1;
    /**
     * Each flag reflects only its own sensor's latest reading; updateOverallWarningLed combines
     * them with OR.
     */
    private boolean isTempInWarning = false;
    private boolean isGasInWarning = false;

    public SensorServerApp() {
        setTitle("Server Giám Sát Cảm Biến");
        // The window listener handles closing instead, so onClosing can ask for confirmation and
        // stop the server before dispose.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        // createWidgets derives positions from getWidth and getHeight, so the size must be set
        // first; for example, the info panel lands at x = 800 - 200 = 600.
        setSize(800, 600);

        // A null layout means every panel added below is placed only by its setBounds call.
        JPanel contentPane = new JPanel(null);
        contentPane.setBackground(Color.WHITE);
        setContentPane(contentPane);

        createWidgets();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                onClosing();
            }
        });
    }

    private void createWidgets() {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBackground(Color.WHITE);
        infoPanel.setBounds(getWidth() - 200, 10, 190, 80);

        JLabel groupLabel = new JLabel("Nhóm 7");
        groupLabel.setFont(new Font("Arial", Font.BOLD, 12));
        groupLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        infoPanel.add(groupLabel);

        JLabel firstMemberLabel = new JLabel("Phạm Quốc Bảo");
        firstMemberLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        infoPanel.add(firstMemberLabel);

        JLabel secondMemberLabel = new JLabel("Đỗ Minh Khoa");
        secondMemberLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        infoPanel.add(secondMemberLabel);

        getContentPane().add(infoPanel);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 5));
        controlPanel.setBackground(new Color(230, 240, 250));
        controlPanel.setBorder(BorderFactory.createEtchedBorder());
        controlPanel.setBounds(10, 10, 280, 100);

        startServerButton = new JButton("Bắt đầu Server");
        startServerButton.setBackground(new Color(76, 175, 80));
        startServerButton.setForeground(Color.WHITE);
        startServerButton.addActionListener(e -> startServer());
        controlPanel.add(startServerButton);

        stopServerButton = new JButton("Dừng Server");
        stopServerButton.setBackground(new Color(244, 67, 54));
        stopServerButton.setForeground(Color.WHITE);
        stopServerButton.setEnabled(false);
        stopServerButton.addActionListener(e -> stopServer());
        controlPanel.add(stopServerButton);

        serverStatusLabel = new JLabel("Trạng thái Server: Chưa chạy");
        serverStatusLabel.setForeground(Color.RED);
        controlPanel.add(serverStatusLabel);

        getContentPane().add(controlPanel);

        JPanel thresholdPanel = new JPanel();
        thresholdPanel.setLayout(new GridBagLayout());
        thresholdPanel.setBackground(new Color(240, 240, 240));
        thresholdPanel.setBorder(BorderFactory.createTitledBorder("Ngưỡng Cảnh báo"));
        thresholdPanel.setBounds(10, 120, 300, 120);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST;
        thresholdPanel.add(new JLabel("Ngưỡng cảnh báo nhiệt độ (>):"), gbc);
        gbc.gridx = 1; gbc.gridy = 0; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        // Pressing Enter in either field re-reads both fields, not only the edited one.
        tempThresholdEntry = new JTextField(String.valueOf(tempWarningThreshold), 5);
        tempThresholdEntry.addActionListener(e -> updateThresholds());
        thresholdPanel.add(tempThresholdEntry, gbc);
        gbc.gridx = 2; gbc.gridy = 0; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        thresholdPanel.add(new JLabel("°C"), gbc);

     // Ngưỡng khí Gas
        gbc.gridx = 0; gbc.gridy = 1; gbc.anchor = GridBagConstraints.WEST;
        thresholdPanel.add(new JLabel("Ngưỡng cảnh báo khí Gas (>):"), gbc);
        gbc.gridx = 1; gbc.gridy = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.weightx = 1.0;
        gasThresholdEntry = new JTextField(String.valueOf(gasWarningThreshold), 5);
        gasThresholdEntry.addActionListener(e -> updateThresholds());
        thresholdPanel.add(gasThresholdEntry, gbc);
        gbc.gridx = 2; gbc.gridy = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        thresholdPanel.add(new JLabel("ppm"), gbc);

        getContentPane().add(thresholdPanel);

        int ledSize = 80;

        // The same 80-pixel size sets the LED bounds, the circle drawn inside it and the offset of
        // the values panel.
        warningLedPanel = new LedPanel(ledSize); 

        // Places the LED 50 pixels right of the threshold panel and centred on its height: x = 10
        // + 300 + 50 = 360, y = 120 + (120 - 80) / 2 = 140.
        warningLedPanel.setBounds(
            thresholdPanel.getX() + thresholdPanel.getWidth() + 50, 
            thresholdPanel.getY() + (thresholdPanel.getHeight() - ledSize) / 2, 
            ledSize, ledSize
        );

        getContentPane().add(warningLedPanel);
        
        JPanel currentValuesPanel = new JPanel();
        currentValuesPanel.setLayout(new BoxLayout(currentValuesPanel, BoxLayout.Y_AXIS));
        currentValuesPanel.setBackground(Color.WHITE);
        currentValuesPanel.setBorder(BorderFactory.createTitledBorder("Giá trị hiện tại"));
        // Starts at x = 360 + 80 + 20 = 460 and shares the threshold panel's top edge at y = 120.
        currentValuesPanel.setBounds(
            warningLedPanel.getX() + ledSize + 20, 
            thresholdPanel.getY(),               
            180,                                 
            120                                  
        );

        currentTempLabel = new JLabel("Nhiệt độ: N/A");
        currentTempLabel.setFont(new Font("Arial", Font.BOLD, 14));
        currentTempLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        currentValuesPanel.add(currentTempLabel);

        currentGasLabel = new JLabel("Khí Gas: N/A");
        currentGasLabel.setFont(new Font("Arial", Font.BOLD, 14));
        currentGasLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        currentValuesPanel.add(currentGasLabel);

        getContentPane().add(currentValuesPanel);

        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBackground(new Color(255, 255, 240));
        logPanel.setBorder(BorderFactory.createTitledBorder("Nhật ký nhận dữ liệu"));
        // Fills the rest of the frame below the threshold row: 800 - 30 = 770 wide and 600 - 280 =
        // 320 tall, starting at y = 250.
        logPanel.setBounds(10, 250, getWidth() - 30, getHeight() - 280);
        
        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setBackground(Color.WHITE);
        logArea.setForeground(Color.BLACK);
        logPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);
        getContentPane().add(logPanel);
    }

    /**
     * A hand-drawn circular indicator; non-opaque so the white content pane shows around the
     * circle.
     */
    class LedPanel extends JPanel {
        private Color ledColor = Color.GRAY;
        private int size;

        public LedPanel(int size) {
            this.size = size;
            setPreferredSize(new Dimension(size, size));
            setOpaque(false);
        }
        public void setLedColor(Color color) {
            this.ledColor = color;
            // repaint only schedules a redraw, so the new colour appears on the next paint pass.
            repaint(); 
        }
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(ledColor);
            // Inset by 2 pixels on each side so the outline is not clipped at the panel edge; an
            // 80-pixel panel draws a 76-pixel circle at (2,2).
            g2d.fillOval(2, 2, size - 4, size - 4);
            g2d.setColor(Color.DARK_GRAY);
            g2d.drawOval(2, 2, size - 4, size - 4);
        }
    }

    /**
     * Accept and client threads call this directly, because the append itself is deferred to the
     * event thread. The color argument does not reach the text area.
     */
    private void logMessage(String message, Color color) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            // Moving the caret to the end after each append keeps the scroll pane showing the
            // newest line.
            logArea.setCaretPosition(logArea.getDocument().getLength()); 
        });
    }

    /**
     * Parses the two fields independently, so a bad value in one does not block the other; on
     * failure the field text is restored to the last accepted value.
     */
    private void updateThresholds() {
        try {
            tempWarningThreshold = Double.parseDouble(tempThresholdEntry.getText());
            logMessage("Ngưỡng nhiệt độ cập nhật: " + tempWarningThreshold + "°C", Color.BLUE);
        } catch (NumberFormatException e) {
            logMessage("Lỗi: Ngưỡng nhiệt độ không hợp lệ. Vui lòng nhập số.", Color.RED);
            tempThresholdEntry.setText(String.valueOf(tempWarningThreshold));
        }

        try {
            gasWarningThreshold = Integer.parseInt(gasThresholdEntry.getText());
            logMessage("Ngưỡng khí Gas cập nhật: " + gasWarningThreshold + " ppm", Color.BLUE);
        } catch (NumberFormatException e) {
            logMessage("Lỗi: Ngưỡng khí Gas không hợp lệ. Vui lòng nhập số nguyên.", Color.RED);
            gasThresholdEntry.setText(String.valueOf(gasWarningThreshold));
        }
        
        // Warnings are recomputed from the stored latest readings. For example, a reading of 32.5
        // with the threshold raised from 30 to 35 clears the temperature warning and can turn the
        // LED gray.
        isTempInWarning = !Double.isNaN(currentTemperatureValue) && currentTemperatureValue > tempWarningThreshold;
        isGasInWarning = currentGasValue != -1 && currentGasValue > gasWarningThreshold;
        updateOverallWarningLed();
    }

    private void startServer() {
        if (isServerRunning) {
            logMessage("Server đã chạy rồi.", Color.ORANGE);
            return;
        }

        try {
            serverSocket = new ServerSocket(PORT);
            isServerRunning = true;
            logMessage("Server đang lắng nghe trên " + HOST + ":" + PORT + "...", Color.GREEN);
            serverStatusLabel.setText("Trạng thái Server: Đang chạy & Lắng nghe");
            serverStatusLabel.setForeground(Color.GREEN);
            startServerButton.setEnabled(false);
            stopServerButton.setEnabled(true);
            // Clears leftover warning state so the LED starts gray for the new session.
            isTempInWarning = false;
            isGasInWarning = false;
            warningLedPanel.setLedColor(Color.GRAY);

            // accept blocks, so it runs on its own thread; as a daemon it does not keep the JVM
            // alive after the window is disposed.
            serverAcceptThread = new Thread(this::acceptConnections);
            serverAcceptThread.setDaemon(true);
            serverAcceptThread.start();

        } catch (IOException e) {
            logMessage("Lỗi khi khởi động Server: " + e.getMessage() + ". Đảm bảo port " + PORT + " không bị sử dụng.", Color.RED);
            serverStatusLabel.setText("Trạng thái Server: Lỗi khởi động");
            serverStatusLabel.setForeground(Color.RED);
            isServerRunning = false;
        }
    }

    /**
     * Loops until stopServer clears the flag and closes the socket. That close makes the blocking
     * accept throw, and the flag check keeps this expected exception out of the log. Any accept
     * failure ends the loop.
     */
    private void acceptConnections() {
        while (isServerRunning) {
            try {
                Socket clientSocket = serverSocket.accept();
                logMessage("Client mới đã kết nối từ: " + clientSocket.getInetAddress().getHostAddress() + ":" + clientSocket.getPort(), Color.BLUE);
                ClientHandler clientHandler = new ClientHandler(clientSocket);
                // The handler is registered before its thread starts, so stopServer can close it
                // even if it has not read anything yet.
                connectedClients.add(clientHandler);
                new Thread(clientHandler).start();
            } catch (IOException e) {
                if (isServerRunning) { 
                    logMessage("Lỗi khi chấp nhận kết nối: " + e.getMessage(), Color.RED);
                }
                break;
            }
        }
    }

    private void stopServer() {
        if (!isServerRunning) {
            logMessage("Server chưa chạy.", Color.ORANGE);
            return;
        }

        // Cleared first so the accept and client threads treat the exceptions from the following
        // closes as a normal shutdown.
        isServerRunning = false;
        logMessage("Đang dừng Server...", Color.BLUE);
        serverStatusLabel.setText("Trạng thái Server: Đang dừng...");
        serverStatusLabel.setForeground(Color.ORANGE);

        for (ClientHandler client : connectedClients) {
            client.closeClientSocket();
        }
        // Handlers also remove themselves in their finally blocks; removing an element that is
        // already gone has no effect.
        connectedClients.clear();

        if (serverSocket != null) {
            try {
                serverSocket.close();
                logMessage("Server Socket đã đóng.", Color.GREEN);
            } catch (IOException e) {
                logMessage("Lỗi khi đóng Server Socket: " + e.getMessage(), Color.RED);
            } finally {
                // Set to null even when close fails, so a later startServer creates a fresh
                // socket.
                serverSocket = null;
            }
        }

        startServerButton.setEnabled(true);
        stopServerButton.setEnabled(false);
        serverStatusLabel.setText("Trạng thái Server: Đã dừng");
        serverStatusLabel.setForeground(Color.RED);
        logMessage("Server đã dừng hoàn toàn.", Color.BLUE);

        // Posted to the event thread, where processReceivedData also writes these fields, so the
        // reset and queued reading updates run one after another and never interleave.
        SwingUtilities.invokeLater(() -> {
            currentTempLabel.setText("Nhiệt độ: N/A");
            currentGasLabel.setText("Khí Gas: N/A");
            warningLedPanel.setLedColor(Color.GRAY);
            isTempInWarning = false;
            isGasInWarning = false;
            currentTemperatureValue = Double.NaN;
            currentGasValue = -1;
        });
    }

    /**
     * One per accepted connection. Its run method spans the connection's whole lifetime and
     * removes the handler from connectedClients when reading ends.
     */
    private class ClientHandler implements Runnable {
        private Socket clientSocket;
        private BufferedReader in;
        private PrintWriter out;

        public ClientHandler(Socket socket) {
            this.clientSocket = socket;
            try {
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                out = new PrintWriter(clientSocket.getOutputStream(), true);
            } catch (IOException e) {
                // Errors here are logged rather than thrown, so acceptConnections goes on
                // accepting other clients.
                logMessage("Lỗi khi tạo luồng I/O cho client " + socket.getInetAddress() + ": " + e.getMessage(), Color.RED);
            }
        }

        /**
         * Called both by stopServer and by this handler's own finally block; the isClosed check
         * prevents a second close and a duplicate log line.
         */
        public void closeClientSocket() {
            try {
                if (clientSocket != null && !clientSocket.isClosed()) {
                    clientSocket.close();
                    logMessage("Đã đóng socket client: " + clientSocket.getInetAddress().getHostAddress(), Color.GRAY);
                }
            } catch (IOException e) {
                logMessage("Lỗi khi đóng socket client: " + e.getMessage(), Color.RED);
            }
        }

        @Override
        public void run() {
            try {
                String rawData;
                // Each reading is one line. The loop ends when the client closes its end and
                // readLine returns null, when the flag is cleared and another line arrives, or
                // when stopServer closes the socket and readLine throws.
                while (isServerRunning && (rawData = in.readLine()) != null) {
                    // Lines that are blank or contain only whitespace are skipped without logging.
                    if (!rawData.trim().isEmpty()) {
                        logMessage("Nhận từ Client " + clientSocket.getInetAddress().getHostAddress() + ": " + rawData, Color.BLACK);
                        processReceivedData(rawData);
                    }
                }
            } catch (IOException e) {
                // During shutdown this exception comes from stopServer closing the socket, so it
                // is not logged.
                if (isServerRunning) { 
                    logMessage("Client " + clientSocket.getInetAddress().getHostAddress() + " đã ngắt kết nối đột ngột: " + e.getMessage(), Color.ORANGE);
                }
            } finally {
                closeClientSocket();
                connectedClients.remove(this);
                logMessage("Client " + clientSocket.getInetAddress().getHostAddress() + " đã ngắt kết nối.", Color.BLUE);
            }
        }

        /**
         * Parsing and all state and label updates run on the event thread, so the reading fields
         * are written only there. Prefixes are case-sensitive, and parseDouble tolerates spaces
         * but parseInt does not. For example, "TEMP: 31.2" becomes 31.2 and raises a warning at
         * the default 30.0 threshold, while "GAS: 600" fails to parse and is logged.
         */
        private void processReceivedData(String rawData) {
            SwingUtilities.invokeLater(() -> {
                try {
                    if (rawData.startsWith("TEMP:")) {
                        double temp = Double.parseDouble(rawData.substring("TEMP:".length()));
                        currentTempLabel.setText(String.format("Nhiệt độ: %.1f°C", temp));
                        currentTemperatureValue = temp;
                        isTempInWarning = (temp > tempWarningThreshold);

                        if (isTempInWarning) {
                            logMessage(String.format("CẢNH BÁO: Nhiệt độ cao (%.1f°C)!", temp), Color.RED);
                        }
                    } else if (rawData.startsWith("GAS:")) {
                        int gas = Integer.parseInt(rawData.substring("GAS:".length()));
                        currentGasLabel.setText(String.format("Khí Gas: %d ppm", gas));
                        currentGasValue = gas;
                        isGasInWarning = (gas > gasWarningThreshold);

                        if (isGasInWarning) {
                            logMessage(String.format("CẢNH BÁO: Khí Gas cao (%d ppm)!", gas), Color.RED);
                        }
                    }
                    // Also runs for lines with an unknown prefix, where it only re-applies the
                    // current flags.
                    updateOverallWarningLed();
                } catch (NumberFormatException e) {
                    logMessage("Lỗi phân tích dữ liệu: " + rawData + " - " + e.getMessage(), Color.RED);
                }
            });
        }
    }

    /**
     * Either sensor alone is enough to turn the LED red.
     */
    private void updateOverallWarningLed() {
        if (isTempInWarning || isGasInWarning) {
            warningLedPanel.setLedColor(Color.RED);
        } else {
            warningLedPanel.setLedColor(Color.GRAY);
        }
    }

    /**
     * Choosing No or closing the dialog leaves the window and server untouched. If the server was
     * never started, stopServer only logs a notice before dispose.
     */
    private void onClosing() {
        int confirm = JOptionPane.showConfirmDialog(this, "Bạn có muốn thoát ứng dụng Server không?", "Thoát", JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            stopServer();
            dispose();
        }
    }

    /**
     * The frame is built and shown on the event thread, as Swing requires.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            new SensorServerApp().setVisible(true);
        });
    }
}

/*
 * Main Swing window for editing the MIDI settings of the front-panel controls on a Feena device.
 * The map itself lives in the FeenaDevice singleton, which must be set up by InitFeenaDevice
 * before any getInstance call. When the user picks a control, setCurrentFrontPanelControl loads
 * its type, channel and number into the editor widgets. Changes to those widgets are then written
 * straight back to that control. Menu commands move the whole map between the singleton, .fem
 * files and the hardware. After each bulk change, synchronizeFrontPanelControls redraws the panel
 * and reloads the editor, with m_File and m_CurrentControl as the shared state between handlers.
 */
package selnotix;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

public class MIDITweaker extends JFrame
{
  /**
   * One chooser serves Open, Save and Save As, so a directory reached in one dialog is where the
   * next dialog starts.
   */
  private JFileChooser m_FileChooser;
  /**
   * The file that Save writes to directly; null means Save must fall back to Save As. It is set
   * only after a read or write succeeds, and cleared by Restore Defaults.
   */
  private File         m_File = null;

  /**
   * The control whose settings the editor widgets show and change; null hides every editing
   * widget, and each widget handler checks it before writing.
   */
  private FrontPanelControl m_CurrentControl = null;

  /**
   * Status-label colours: green for on line, red for off line, as chosen in setDevicePresent.
   */
  private static Color s_Olive = new Color(64, 192, 64);
  private static Color s_Brick = new Color(192, 64, 64);
  
  /**
   * Limits the chooser to directories and .fem files; the extension test goes through
   * getExtension, so the case of the letters does not matter.
   */
  public class FeenaFileFilter extends FileFilter
  {
    public boolean accept(File f)
    {
      // Directories must pass the filter or the user could not move between folders in the dialog.
      if (f.isDirectory()) return true;
      // getExtension returns a lower-cased extension or null, so "Map.FEM" gives "fem" and is
      // accepted, while a name with no usable dot gives null and is rejected.
      String ext = getExtension(f);
      if (ext != null) 
      {
        if (ext.equals("fem")) return true;
      }
      return false;
    }

    public String getDescription()
    {
      return "Feena Files";
    }
  }
  
  /** Creates the main window */
  public MIDITweaker()
  {
    // Must run before the first getInstance call below, since everything else in the window reads
    // the map through the singleton.
    FeenaDevice.InitFeenaDevice();
    m_FileChooser = new JFileChooser();
    m_FileChooser.setFileFilter(new FeenaFileFilter());
    initComponents();
    // Starts with no control selected, so the channel, type and number widgets stay hidden until
    // the user picks one.
    setCurrentFrontPanelControl(null);
    // The menus and status label follow the device state found at start-up; when it is off line,
    // the user can still open and save files but cannot send.
    boolean isOnline = FeenaDevice.getInstance().isOnline();
    setDevicePresent(isOnline);
    if (!isOnline)
    {
      JOptionPane.showMessageDialog(this, "Feena Device was not found. Please plug it in and restart this program.");
      
    }
  }
  
  /** This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()//GEN-BEGIN:initComponents
  {
    editorPanel = new javax.swing.JPanel();
    devStatusLabel = new javax.swing.JLabel();
    devStatusControl = new javax.swing.JLabel();
    channelLabel = new javax.swing.JLabel();
    messageTypeLabel = new javax.swing.JLabel();
    cCNoteNumberLabel = new javax.swing.JLabel();
    allChannelButton = new javax.swing.JButton();
    messageTypeControl = new javax.swing.JComboBox();
    channelControl = new javax.swing.JSpinner();
    cCNoteNumberControl = new javax.swing.JSpinner();
    storeButton = new javax.swing.JButton();
    frontPanel = new FrontPanel();
    tweakerMenuBar = new javax.swing.JMenuBar();
    m_FileMenu = new javax.swing.JMenu();
    m_FileOpen = new javax.swing.JMenuItem();
    jSeparator1 = new javax.swing.JSeparator();
    m_FileSave = new javax.swing.JMenuItem();
    m_FileSaveAs = new javax.swing.JMenuItem();
    jSeparator2 = new javax.swing.JSeparator();
    m_RestoreDefaults = new javax.swing.JMenuItem();
    m_DeviceMenu = new javax.swing.JMenu();
    m_FindFeenaDevice = new javax.swing.JMenuItem();
    jSeparator4 = new javax.swing.JSeparator();
    m_SaveToDevice = new javax.swing.JMenuItem();
    m_HelpMenu = new javax.swing.JMenu();
    m_AboutItem = new javax.swing.JMenuItem();

    // The window system itself does nothing on close, which is what lets formWindowClosing keep
    // the window open when the user backs out of a prompt.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    // This handler closes the device and exits itself, unless a prompt is cancelled.
    addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent evt)
      {
        formWindowClosing(evt);
      }
    });

    devStatusLabel.setText("Device Status:");

    devStatusControl.setText("On Line");

    channelLabel.setText("Channel:");

    messageTypeLabel.setText("Type:");

    cCNoteNumberLabel.setText("CC:");

    allChannelButton.setText("All");
    allChannelButton.setToolTipText("Set all controls to the selected channel");
    allChannelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        allChannelButtonActionPerformed(evt);
      }
    });

    // Item order matters: the selected index is used directly as the control-type code in both
    // directions, through setControlType and getControlType, and is compared with the device's
    // pitch-bend constant.
    messageTypeControl.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "CC", "Note", "Pitch Bend" }));
    messageTypeControl.setToolTipText("Set MIDI message type for the selected control");
    messageTypeControl.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        messageTypeControlActionPerformed(evt);
      }
    });

    // Channels run 1 to 16 in steps of 1, starting at 1; the value is passed to the control
    // without change.
    channelControl.setModel(new javax.swing.SpinnerNumberModel(1, 1, 16, 1));
    channelControl.setToolTipText("Set MIDI channel for the selected control");
    channelControl.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt)
      {
        channelControlStateChanged(evt);
      }
    });

    // Control or note numbers run 0 to 127, the range of a MIDI data byte, starting at 0.
    cCNoteNumberControl.setModel(new javax.swing.SpinnerNumberModel(0, 0, 127, 1));
    cCNoteNumberControl.setToolTipText("Set MIDI control or note number for the selected control");
    cCNoteNumberControl.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt)
      {
        cCNoteNumberControlStateChanged(evt);
      }
    });

    storeButton.setText("Save to Device");
    storeButton.setToolTipText("Transmit all settings to the device");
    storeButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        storeButtonActionPerformed(evt);
      }
    });

    // Editor column: the status row at the top, then the channel (with the All button), type and
    // number rows, and the store button pushed to the bottom by a stretchable gap.
    org.jdesktop.layout.GroupLayout editorPanelLayout = new org.jdesktop.layout.GroupLayout(editorPanel);
    editorPanel.setLayout(editorPanelLayout);
    editorPanelLayout.setHorizontalGroup(
      editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(editorPanelLayout.createSequentialGroup()
        .addContainerGap()
        .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(editorPanelLayout.createSequentialGroup()
            .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
              .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                .add(devStatusLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(devStatusControl))
              .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                .add(channelLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 59, Short.MAX_VALUE)
                .add(channelControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
              .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                .add(messageTypeLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 6, Short.MAX_VALUE)
                .add(messageTypeControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
              .add(org.jdesktop.layout.GroupLayout.LEADING, editorPanelLayout.createSequentialGroup()
                .add(cCNoteNumberLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 92, Short.MAX_VALUE)
                .add(cCNoteNumberControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(allChannelButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 56, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
          .add(editorPanelLayout.createSequentialGroup()
            .add(storeButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 207, Short.MAX_VALUE)
            .add(3, 3, 3))))
    );
    editorPanelLayout.setVerticalGroup(
      editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(editorPanelLayout.createSequentialGroup()
        .addContainerGap()
        .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(devStatusLabel)
          .add(devStatusControl))
        .add(32, 32, 32)
        .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(channelLabel)
          .add(allChannelButton)
          .add(channelControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(messageTypeLabel)
          .add(messageTypeControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(editorPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
          .add(cCNoteNumberLabel)
          .add(cCNoteNumberControl, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 149, Short.MAX_VALUE)
        .add(storeButton))
    );

    // Minimum, maximum and preferred sizes are all 488 by 336, so the front panel keeps a fixed
    // size when the window is resized.
    frontPanel.setMaximumSize(new java.awt.Dimension(488, 336));
    frontPanel.setMinimumSize(new java.awt.Dimension(488, 336));
    frontPanel.setPreferredSize(new java.awt.Dimension(488, 336));
    org.jdesktop.layout.GroupLayout frontPanelLayout = new org.jdesktop.layout.GroupLayout(frontPanel);
    frontPanel.setLayout(frontPanelLayout);
    frontPanelLayout.setHorizontalGroup(
      frontPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(0, 488, Short.MAX_VALUE)
    );
    frontPanelLayout.setVerticalGroup(
      frontPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(0, 336, Short.MAX_VALUE)
    );

    m_FileMenu.setText("File");

    m_FileOpen.setMnemonic('O');
    m_FileOpen.setText("Open");
    m_FileOpen.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_FileOpenActionPerformed(evt);
      }
    });

    m_FileMenu.add(m_FileOpen);
    m_FileMenu.add(jSeparator1);

    m_FileSave.setText("Save");
    m_FileSave.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_FileSaveActionPerformed(evt);
      }
    });

    m_FileMenu.add(m_FileSave);

    m_FileSaveAs.setText("Save As...");
    m_FileSaveAs.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_FileSaveAsActionPerformed(evt);
      }
    });

    m_FileMenu.add(m_FileSaveAs);
    m_FileMenu.add(jSeparator2);

    m_RestoreDefaults.setText("Restore Device Defaults");
    m_RestoreDefaults.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_RestoreDefaultsActionPerformed(evt);
      }
    });

    m_FileMenu.add(m_RestoreDefaults);

    tweakerMenuBar.add(m_FileMenu);

    m_DeviceMenu.setText("Device");

    m_FindFeenaDevice.setText("Find Feena Device");
    m_FindFeenaDevice.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_FindFeenaDeviceActionPerformed(evt);
      }
    });

    m_DeviceMenu.add(m_FindFeenaDevice);
    m_DeviceMenu.add(jSeparator4);

    m_SaveToDevice.setText("Save to Device");
    m_SaveToDevice.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_SaveToDeviceActionPerformed(evt);
      }
    });

    m_DeviceMenu.add(m_SaveToDevice);

    tweakerMenuBar.add(m_DeviceMenu);

    m_HelpMenu.setText("Help");

    m_AboutItem.setText("About MIDITweaker...");
    m_AboutItem.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        m_AboutItemActionPerformed(evt);
      }
    });

    m_HelpMenu.add(m_AboutItem);

    tweakerMenuBar.add(m_HelpMenu);

    setJMenuBar(tweakerMenuBar);

    // The front panel sits on the left at its fixed preferred size; the editor panel to its right
    // takes up all the extra width and height.
    org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(frontPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
        .add(editorPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
      .add(layout.createSequentialGroup()
        .addContainerGap()
        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
          .add(editorPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(frontPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        .addContainerGap())
    );
    pack();
  }//GEN-END:initComponents

  private void formWindowClosed()
  {
  }

  /**
   * When the device is out of sync, offers to send the changes; then, when the map was edited since
   * it was last saved to a file, offers to save it; then closes the device and exits. Cancelling or
   * dismissing either prompt keeps the window open.
   */
  private void formWindowClosing(java.awt.event.WindowEvent evt)//GEN-FIRST:event_formWindowClosing
  {//GEN-HEADEREND:event_formWindowClosing
    FeenaDevice dev = FeenaDevice.getInstance();
    // The device question is asked only when the device is on line and reports data that differs
    // from it. Answering No skips sending and moves on to the file question.
    if (dev.isOnline() && dev.isOutOfSync())
    {
      int conf = JOptionPane.showConfirmDialog(this, "Changes have not been saved to the device. Do it now?", "MIDITweaker is Closing", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (conf == JOptionPane.YES_OPTION)
      {
        dev.sendToDevice();
      }
      else if (conf == JOptionPane.CANCEL_OPTION || conf == JOptionPane.CLOSED_OPTION)
      {
      
        return;
      }
    }
    // Asked whether or not the device step ran, because file edits and device sync are tracked
    // separately. Closing continues after save returns.
    if (dev.isEdited())
    {
      int conf = JOptionPane.showConfirmDialog(this, "Changes have not been saved to a file. Do it now?", "MIDITweaker is Closing", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
      if (conf == JOptionPane.YES_OPTION)
      {
        save();
      }
      else if (conf == JOptionPane.CANCEL_OPTION || conf == JOptionPane.CLOSED_OPTION)
      {
        return;
      }
    }
    // Reached on every path except the early returns above.
    dev.closeDevice();
    System.exit(0);
  }//GEN-LAST:event_formWindowClosing

  private void storeButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_storeButtonActionPerformed
  {//GEN-HEADEREND:event_storeButtonActionPerformed
    sendToDevice();
  }//GEN-LAST:event_storeButtonActionPerformed

  private void cCNoteNumberControlStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_cCNoteNumberControlStateChanged
  {//GEN-HEADEREND:event_cCNoteNumberControlStateChanged
    // Spinner values are read as a Number from the model, so the int reaches the control without a
    // cast from Object.
    SpinnerNumberModel model = (SpinnerNumberModel)cCNoteNumberControl.getModel();
    Number num = model.getNumber();
    if (m_CurrentControl != null)
    {
      // Programmatic setValue calls in setCurrentFrontPanelControl also fire this listener. By
      // then m_CurrentControl already holds the new control, so the values match and nothing is
      // written back.
      if (m_CurrentControl.getControlNum() != num.intValue())
      {
        m_CurrentControl.setControlNum(num.intValue());
      }
    }
  }//GEN-LAST:event_cCNoteNumberControlStateChanged

  private void m_AboutItemActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_AboutItemActionPerformed
  {//GEN-HEADEREND:event_m_AboutItemActionPerformed
    // A plain information dialog; it touches no device or file state.
    JOptionPane.showMessageDialog(this, "Feena MIDITweaker\ncopyright 2006, Feena Electronics, LLC", "About MIDITweaker", JOptionPane.INFORMATION_MESSAGE);
  }//GEN-LAST:event_m_AboutItemActionPerformed

  private void m_FindFeenaDeviceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_FindFeenaDeviceActionPerformed
  {//GEN-HEADEREND:event_m_FindFeenaDeviceActionPerformed
    // The menu state follows whether the device was found, before its data is read, and goes off
    // line again when the read fails.
    boolean isPresent = FeenaDevice.getInstance().findDevice();
    setDevicePresent(isPresent);
    if (isPresent)
    {
      if (FeenaDevice.getInstance().getFromDevice())
      {
        // Make sure the front panel matches the data
        synchronizeFrontPanelControls();
        // Marked on line only after the read and the panel refresh have both succeeded.
        FeenaDevice.getInstance().setOnline(true);
      }
      else
      {
        JOptionPane.showMessageDialog(this, "Error uploading data from the Feena FMDJ9303", "MIDITweaker: Find Device", JOptionPane.ERROR_MESSAGE);
        // Both the device flag and the window indicators go off line, so the send commands are
        // disabled again.
        FeenaDevice.getInstance().setOnline(false);
        setDevicePresent(false);
      }
    }
    else
    {
      JOptionPane.showMessageDialog(this, "Could not find the Feena FMDJ9303", "MIDITweaker: Find Device", JOptionPane.ERROR_MESSAGE);
      // setDevicePresent(false) has already run above, so only the device's own flag needs
      // clearing here.
      FeenaDevice.getInstance().setOnline(false);
    }
  }//GEN-LAST:event_m_FindFeenaDeviceActionPerformed

  private void m_RestoreDefaultsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_RestoreDefaultsActionPerformed
  {//GEN-HEADEREND:event_m_RestoreDefaultsActionPerformed
    // Resets the map held in the singleton; the front panel is then redrawn from it.
    FeenaDevice.getInstance().restoreDefaults();
    // Forgets the open file, so the next Save asks for a name instead of writing the defaults over
    // the file that was loaded.
    m_File = null;
    synchronizeFrontPanelControls();
  }//GEN-LAST:event_m_RestoreDefaultsActionPerformed

  private void m_SaveToDeviceActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_SaveToDeviceActionPerformed
  {//GEN-HEADEREND:event_m_SaveToDeviceActionPerformed
    // Same path as the Save to Device button, so both report errors and update the status the same
    // way.
    sendToDevice();
  }//GEN-LAST:event_m_SaveToDeviceActionPerformed

  private void m_FileSaveAsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_FileSaveAsActionPerformed
  {//GEN-HEADEREND:event_m_FileSaveAsActionPerformed
    saveAs();
  }//GEN-LAST:event_m_FileSaveAsActionPerformed

  private void m_FileSaveActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_FileSaveActionPerformed
  {//GEN-HEADEREND:event_m_FileSaveActionPerformed
    save();
  }//GEN-LAST:event_m_FileSaveActionPerformed

  private void m_FileOpenActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_m_FileOpenActionPerformed
  {//GEN-HEADEREND:event_m_FileOpenActionPerformed
    // The .fem filter set in the constructor limits which files are offered.
    int returnVal = m_FileChooser.showOpenDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) 
    {
      File file = m_FileChooser.getSelectedFile();
      try
      {
        // m_File is assigned only after this read returns without an IOException, so a failed open
        // leaves the earlier file as the Save target.
        FeenaDevice.getInstance().readFromFile(file);
        m_File = file;
        // The read has replaced the map, so the panel and the selected control's editor are
        // reloaded from it.
        synchronizeFrontPanelControls();
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        JOptionPane.showMessageDialog(this, "Error reading the file " + file.getName(), "MIDITweaker: Open", JOptionPane.ERROR_MESSAGE);
      }
    }
  }//GEN-LAST:event_m_FileOpenActionPerformed

  private void channelControlStateChanged(javax.swing.event.ChangeEvent evt)//GEN-FIRST:event_channelControlStateChanged
  {//GEN-HEADEREND:event_channelControlStateChanged
    SpinnerNumberModel model = (SpinnerNumberModel)channelControl.getModel();
    Number num = model.getNumber();
    if (m_CurrentControl != null)
    {
      // Guarded like the number spinner: the value is written only when it differs from the
      // control's current channel.
      if (m_CurrentControl.getChannel() != num.intValue())
      {
        m_CurrentControl.setChannel(num.intValue());
      }
    }
  }//GEN-LAST:event_channelControlStateChanged

  private void messageTypeControlActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_messageTypeControlActionPerformed
  {//GEN-HEADEREND:event_messageTypeControlActionPerformed
    if (m_CurrentControl != null)
    {
      // Relies on the combo index matching the control-type code. An unchanged index writes
      // nothing.
      if (m_CurrentControl.getControlType() != messageTypeControl.getSelectedIndex())
      {
        m_CurrentControl.setControlType(messageTypeControl.getSelectedIndex());
      }
    }
    // Runs even when nothing was written, so the number row's label and visibility always match
    // the shown type.
    adjustToCurrentMessageType();
  }//GEN-LAST:event_messageTypeControlActionPerformed

  private void allChannelButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_allChannelButtonActionPerformed
  {//GEN-HEADEREND:event_allChannelButtonActionPerformed
    // m_CurrentControl is not null here, because setCurrentFrontPanelControl hides this button
    // whenever no control is selected. The channel offered is the selected control's, which the
    // channel spinner keeps updated.
    int conf = JOptionPane.showConfirmDialog(this, "Change the channel of every control in the device except Pitch Bends to channel "+
                                             m_CurrentControl.getChannel() +"?", "MIDITweaker: Set All Channels", 
                                             JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    if (conf == JOptionPane.YES_OPTION)
    {
      FeenaDevice.getInstance().setAllChannels(m_CurrentControl.getChannel());
      // Every control's channel may have changed, so the panel and editor are reloaded.
      synchronizeFrontPanelControls();
    }
  }//GEN-LAST:event_allChannelButtonActionPerformed
  
  private void save()
  {
    // canWrite is also false for a file that no longer exists, so a deleted or read-only target
    // sends the user through Save As to pick a file again.
    if (m_File == null || !m_File.canWrite())
    {
      // saveAs writes the file itself, or does nothing if cancelled
      saveAs();
      return;
    }
    try
    {
      // m_File stays the same whether this succeeds or fails; an error is reported only by the
      // dialog.
      FeenaDevice.getInstance().saveToFile(m_File);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      JOptionPane.showMessageDialog(this, "Error saving the file " + m_File.getName(), "MIDITweaker: Save", JOptionPane.ERROR_MESSAGE);
    }  
  }
  
  private void saveAs()
  {
    int returnVal = m_FileChooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) 
    {
      File file = m_FileChooser.getSelectedFile();
      // make sure the file has the .fem extension, in any letter case, as the filter accepts
      if (!file.getName().toLowerCase().endsWith(".fem")) 
      {
        // Built from the absolute path, so "song" in the chosen folder becomes "song.fem" there.
        // "song.FEM" is kept as it is.
        file = new File(file.getAbsoluteFile() + ".fem");
      }
      // The overwrite check runs on the name after the extension is added, so it catches an
      // existing "song.fem" even when the user typed "song".
      if (file.exists())
      {
        int conf = JOptionPane.showConfirmDialog(this, "File already exists, are you sure you want to overwrite it?", "MIDITweaker: Overwrite File?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Answering No writes nothing and leaves m_File as it was.
        if (conf == JOptionPane.YES_OPTION)
        {
          try
          {
            FeenaDevice.getInstance().saveToFile(file);
            // The new name becomes the Save target only after a successful write.
            m_File = file;
          }
          catch (IOException ex)
          {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error saving the file " + file.getName(), "MIDITweaker: Save", JOptionPane.ERROR_MESSAGE);
          }
        }
      }
      else
      {
        try
        {
          FeenaDevice.getInstance().saveToFile(file);
          m_File = file;
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
          JOptionPane.showMessageDialog(this, "Error saving the file " + file.getName(), "MIDITweaker: Save", JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }
  
  private void sendToDevice()
  {
    FeenaDevice dev = FeenaDevice.getInstance();
    // An off-line device skips the send and falls straight to the error path.
    boolean isOK = dev.isOnline();
    if (isOK)
    {
      isOK = dev.sendToDevice();
    }
    if (!isOK)
    {
      JOptionPane.showMessageDialog(this, "Error sending data to the Feena FMDJ9303", "MIDITweaker: Save to Device", JOptionPane.ERROR_MESSAGE);
      // Only the window's indicators go off line here; the user must use Find Feena Device to
      // enable sending again.
      setDevicePresent(false);
    }    
  }
  
  private void setDevicePresent(boolean present)
  {
    // The file commands do not need the hardware, so they are enabled in both states; only the
    // three device-writing actions follow present. Find Feena Device is never disabled.
    m_FileOpen.setEnabled(true);
    m_FileSave.setEnabled(true);
    m_FileSaveAs.setEnabled(true);
    m_SaveToDevice.setEnabled(present);
    m_RestoreDefaults.setEnabled(present);
    storeButton.setEnabled(present);
    if (present)
    {
      devStatusControl.setText("On Line");
      devStatusControl.setForeground(s_Olive);
    }
    else
    {
      devStatusControl.setText("Off Line");
      devStatusControl.setForeground(s_Brick);
    }
  }
  
  /**
   * Selection entry point. m_CurrentControl is set before any widget value changes, because those
   * changes fire the widget handlers, which write to m_CurrentControl; setting it later would copy
   * the new control's values into the old one.
   */
  public void setCurrentFrontPanelControl(FrontPanelControl ctl)
  {
    m_CurrentControl = ctl;
    if (ctl == null)
    {
      // With no selection, every editing widget is hidden, including the number row, which
      // adjustToCurrentMessageType would otherwise manage.
      channelLabel.setVisible(false);
      channelControl.setVisible(false);
      allChannelButton.setVisible(false);
      messageTypeLabel.setVisible(false);
      messageTypeControl.setVisible(false);
      cCNoteNumberLabel.setVisible(false);
      cCNoteNumberControl.setVisible(false);
    }
    else
    {
      // Set first so the type combo is correct before adjustToCurrentMessageType reads it below.
      messageTypeControl.setSelectedIndex(m_CurrentControl.getControlType());
      
      channelControl.setValue(new Integer(m_CurrentControl.getChannel()));
      
      cCNoteNumberControl.setValue(new Integer(m_CurrentControl.getControlNum()));
      channelLabel.setVisible(true);
      channelControl.setVisible(true);
      allChannelButton.setVisible(true);
      messageTypeLabel.setVisible(true);
      messageTypeControl.setVisible(true);
      // The number row's visibility is left to this call: it is shown for CC and Note and hidden
      // for Pitch Bend.
      adjustToCurrentMessageType();
    }
  }
  
  private void adjustToCurrentMessageType()
  {
    // Both the index and the item text are read. The index picks whether the row is shown; the
    // text ("CC" or "Note") becomes the row's label.
    int i = messageTypeControl.getSelectedIndex();
    String typeText = messageTypeControl.getSelectedItem().toString();
    // Pitch Bend has no control or note number, so that row is hidden.
    if (i == FeenaDevice.Control.kPitchBendControlType)
    {
      cCNoteNumberLabel.setVisible(false);
      cCNoteNumberControl.setVisible(false);
    }
    else
    {
      // The label follows the type, so it reads "Note" when editing a note control and "CC"
      // otherwise.
      cCNoteNumberLabel.setText(typeText);
      cCNoteNumberLabel.setVisible(true);
      cCNoteNumberControl.setVisible(true);
    }
  }
  
  private void synchronizeFrontPanelControls()
  {
    ((FrontPanel)frontPanel).synchronizeFrontPanelControls();
    // Passing the same control in again reloads the editor widgets from data that may have just
    // changed. Programmatic changes then pass the equality guards in the handlers.
    setCurrentFrontPanelControl(m_CurrentControl);
  }
  
  public static String getExtension(File f) 
  {
    String ext = null;
    String s = f.getName();
    // Only the file name is searched, so dots in directory names are ignored; lastIndexOf takes
    // the final suffix, so "a.b.fem" gives "fem".
    int i = s.lastIndexOf('.');

    // A leading dot (i == 0, as in ".fem") or a trailing dot (as in "map.") yields null rather
    // than an empty or whole-name extension.
    if (i > 0 &&  i < s.length() - 1) 
    {
      ext = s.substring(i+1).toLowerCase();
    }
    return ext;
  }

  public static File setExtension(File f, String ext) 
  {
    // getExtension lower-cases its result, so this early return matches only a lower-case ext. For
    // "map.fem" with "fem", f is returned unchanged, while "map.txt" becomes "map.txt.fem".
    if (ext.equals(getExtension(f))) return f;
    String s = f.getPath();
    s = s + "." + ext;
    return new File(s);
  }
  
  /**
   * @param args the command line arguments
   */
  public static void main(String args[])
  {
    // The window is built and shown on the event dispatch thread, where all of its Swing calls and
    // device prompts run.
    java.awt.EventQueue.invokeLater(new Runnable()
    {

      public void run()
      {
        new MIDITweaker().setVisible(true);
      }
    });
  }
  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JButton allChannelButton;
  /**
   * Spinner for the control or note number; the handlers read it through its SpinnerNumberModel.
   */
  private javax.swing.JSpinner cCNoteNumberControl;
  private javax.swing.JLabel cCNoteNumberLabel;
  private javax.swing.JSpinner channelControl;
  private javax.swing.JLabel channelLabel;
  /**
   * Status text and colour set by setDevicePresent.
   */
  private javax.swing.JLabel devStatusControl;
  private javax.swing.JLabel devStatusLabel;
  private javax.swing.JPanel editorPanel;
  /**
   * Holds a FrontPanel instance; synchronizeFrontPanelControls relies on that through its cast.
   */
  private javax.swing.JPanel frontPanel;
  private javax.swing.JSeparator jSeparator1;
  private javax.swing.JSeparator jSeparator2;
  private javax.swing.JSeparator jSeparator4;
  private javax.swing.JMenuItem m_AboutItem;
  private javax.swing.JMenu m_DeviceMenu;
  private javax.swing.JMenu m_FileMenu;
  private javax.swing.JMenuItem m_FileOpen;
  private javax.swing.JMenuItem m_FileSave;
  private javax.swing.JMenuItem m_FileSaveAs;
  private javax.swing.JMenuItem m_FindFeenaDevice;
  private javax.swing.JMenu m_HelpMenu;
  private javax.swing.JMenuItem m_RestoreDefaults;
  private javax.swing.JMenuItem m_SaveToDevice;
  /**
   * Its selected index doubles as the control-type code.
   */
  private javax.swing.JComboBox messageTypeControl;
  private javax.swing.JLabel messageTypeLabel;
  private javax.swing.JButton storeButton;
  private javax.swing.JMenuBar tweakerMenuBar;
  // End of variables declaration//GEN-END:variables
}

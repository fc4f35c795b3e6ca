package selnotix;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/*
    Picture of the front of the Feena device: a box for each of its controls, showing the control's
    type and number. The panel draws and hit-tests the boxes itself, and clicking one makes it the
    control that MIDITweaker edits.
 */

public class FrontPanel extends JPanel
  {
  // The controls stand in 13 rows of 7 inside the panel's 488x336 area.
  private static final int COLUMNS = 7;
  private static final int CELL_WIDTH = 69;
  private static final int CELL_HEIGHT = 25;
  private static Color s_Selected = new Color(255, 224, 128);

  private FrontPanelControl[] m_Controls = new FrontPanelControl[FeenaDevice.NUM_CONTROLS];
  private FrontPanelControl m_Selected = null;

  public FrontPanel ()
    {
    for (int i = 0; i < m_Controls.length; i++)
      m_Controls[i] = new FrontPanelControl (this, i, new Rectangle (5 + (i % COLUMNS) * CELL_WIDTH,
        7 + (i / COLUMNS) * CELL_HEIGHT, CELL_WIDTH - 4, CELL_HEIGHT - 4));
    addMouseListener (new MouseAdapter ()
      {
      public void mousePressed (MouseEvent evt)
        {
        // A click outside every control selects none, which hides the editor fields.
        m_Selected = getControlAt (evt.getX(), evt.getY());
        repaint();
        ((MIDITweaker)SwingUtilities.getWindowAncestor (FrontPanel.this)).setCurrentFrontPanelControl (m_Selected);
        }
      });
    }

  /**
   * @return the control drawn at the given point, or null
   */
  FrontPanelControl getControlAt (int x, int y)
    {
    for (FrontPanelControl ctl : m_Controls)
      if (ctl.getBounds().contains (x, y))
        return ctl;
    return null;
    }

  /**
   * The controls read the device map whenever they are drawn, so a redraw brings them up to date.
   */
  public void synchronizeFrontPanelControls ()
    {
    repaint();
    }

  @Override
  protected void paintComponent (Graphics g)
    {
    super.paintComponent (g);
    g.setFont (getFont().deriveFont (10f));
    for (FrontPanelControl ctl : m_Controls)
      {
      Rectangle box = ctl.getBounds();
      g.setColor (ctl == m_Selected ? s_Selected : Color.white);
      g.fillRect (box.x, box.y, box.width, box.height);
      g.setColor (Color.black);
      g.drawRect (box.x, box.y, box.width, box.height);
      // Like the editor, a pitch bend shows no control number.
      int type = ctl.getControlType();
      g.drawString (FeenaDevice.getDisplayedControlType (type) +
        (type == FeenaDevice.Control.kPitchBendControlType ? "" : " " + ctl.getControlNum()), box.x + 4, box.y + 15);
      }
    }
  } // FrontPanel class definition

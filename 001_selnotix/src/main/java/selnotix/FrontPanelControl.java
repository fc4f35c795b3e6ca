package selnotix;

import java.awt.Rectangle;

/*
    One of the Feena device's controls as the front panel shows it. Its values are the control's
    entry in the device map, so an edit made here changes the map and shows on the panel at once.
 */

public class FrontPanelControl
  {
  private FrontPanel m_Panel;
  private int m_Index;
  private Rectangle m_Bounds;

  public FrontPanelControl (FrontPanel panel, int index, Rectangle bounds)
    {
    m_Panel = panel;
    m_Index = index;
    m_Bounds = bounds;
    }

  /**
   * Place of this control on the front panel.
   */
  public Rectangle getBounds ()
    {
    return m_Bounds;
    }

  private FeenaDevice.Control getData ()
    {
    return FeenaDevice.getInstance().getControlData (m_Index);
    }

  public int getChannel ()
    {
    return getData().getChannel();
    }
  public void setChannel (int ch)
    {
    getData().setChannel (ch);
    m_Panel.repaint();
    }
  public int getControlNum ()
    {
    return getData().getControlNum();
    }
  public void setControlNum (int cnum)
    {
    getData().setControlNum (cnum);
    m_Panel.repaint();
    }
  public int getControlType ()
    {
    return getData().getControlType();
    }
  public void setControlType (int ctype)
    {
    getData().setControlType (ctype);
    m_Panel.repaint();
    }
  } // FrontPanelControl class definition

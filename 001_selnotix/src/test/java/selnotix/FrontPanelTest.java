/*
 * Checks that an edit made through a control found by position changes exactly one map entry. It
 * also checks that only that control's box is repainted, by comparing the panel painted into an
 * image before and after.
 */
package selnotix;

import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class FrontPanelTest
  {
  private static BufferedImage paint (FrontPanel panel)
    {
    BufferedImage image = new BufferedImage(488, 336, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    panel.paint(g);
    g.dispose();
    return image;
    }

  @Test
  public void anEditChangesTheMapAndShowsOnTheControlDrawnAtThatPoint ()
    {
    FeenaDevice.InitFeenaDevice();
    FeenaDevice dev = FeenaDevice.getInstance();
    FrontPanel panel = new FrontPanel();
    panel.setSize(488, 336);
    // The first box starts at 5, 7, so the point 1, 1 hits none. The point 200, 100 falls in
    // column (200 - 5) / 69 = 2 and row (100 - 7) / 25 = 3, which is index 23.
    assertNull(panel.getControlAt(1, 1));
    FrontPanelControl ctl = panel.getControlAt(200, 100);
    int[] nums = new int[100];
    for (int i = 0; i < nums.length; i++)
      nums[i] = dev.getControlData(i).getControlNum();
    BufferedImage before = paint(panel);

    // Switching between 77 and 78 makes sure the number really changes.
    ctl.setControlNum(ctl.getControlNum() == 77 ? 78 : 77);
    BufferedImage after = paint(panel);

    // Exactly one entry of the device map changed, to the new number.
    int changed = 0;
    for (int i = 0; i < nums.length; i++)
      if (dev.getControlData(i).getControlNum() != nums[i])
        {
        changed++;
        assertEquals(ctl.getControlNum(), dev.getControlData(i).getControlNum());
        }
    assertEquals(1, changed);
    assertTrue(dev.isEdited());

    // The picture changed only inside the box of the control found at the point.
    Rectangle box = ctl.getBounds();
    boolean redrawn = false;
    for (int x = 0; x < 488; x++)
      for (int y = 0; y < 336; y++)
        if (before.getRGB(x, y) != after.getRGB(x, y))
          {
          redrawn = true;
          assertTrue(box.contains(x, y));
          }
    assertTrue(redrawn);
    }
  }

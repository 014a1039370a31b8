package com.sp.app.sobjects;

import javax.microedition.lcdui.Image;

/**
 * Shared icon tables, filled by MainMenu at start-up. The other names are the same arrays as read
 * by the list, map and status bar painters.
 */
public interface ContactIcons {

   /** 0 local man, 1 local woman, 2 contact man, 3 contact woman (Contact.getIconIndex()). */
   Image[] genderIcons = new Image[4];
   /** 0 add, 1 deleted, 2 invisible, 3 banned. */
   Image[] stateIcons = new Image[4];
   /** GeoFix source: 0 gps, 2 locator, 3 pin, 4 report mode, 5 hand, 6 lifebelt. */
   Image[] sourceIcons = new Image[7];
   /** 0 gps, 1 hand. */
   Image[] smallSourceIcons = new Image[2];
   /** 0 team, 1 invisible, 2 visible. */
   Image[] visibilityIcons = new Image[3];

   Image[] typeIcons = genderIcons;
   Image[] TYPE_ICONS = genderIcons;
   Image[] ICONS = genderIcons;
   /** Status bar slots ([0] gps, [4] report mode); the same array as sourceIcons. */
   Image[] statusIcons = sourceIcons;
   Image[] slotImages = sourceIcons;
   Image[] STATUS_ICONS = stateIcons;
   Image[] modeIcons = smallSourceIcons;
   Image[] stateImages = smallSourceIcons;

   /** Report status names, same order as MainMenu.groupStatusTexts. */
   String[] statusTexts = new String[3];
}

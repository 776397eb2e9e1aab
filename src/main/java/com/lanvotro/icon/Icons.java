package com.lanvotro.icon;

import com.lanvotro.common.util.IOUtility;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads and caches the application's icons.
 */
public final class Icons {

	private static final String prefix;
	
	private static HashMap iconCache;
	
	public static final String iconKey5;

public static final String iconKey20;

public static final String iconKey21;

public static final String iconKey7;

public static final String iconKey6;

public static final String iconKey19;

public static final String iconKey24;

public static final String iconKey8;

public static final String iconKey3;

public static final String iconKey14;

public static final String iconKey29;

public static final String iconKey2;

public static final String iconKey16;

public static final String iconKey27;

public static final String iconKey1;

public static final String iconKey23;

public static final String iconKey28;

public static final String iconKey9;

public static final String iconKey25;

public static final String iconKey26;

public static final String iconKey15;

public static final String iconKey13;

public static final String iconKey30;

public static final String iconKey11;

public static final String iconKey17;

public static final String iconKey10;

public static final String iconKey12;

public static final String iconKey31;

public static final String iconKey4;

public static final String iconKey22;

public static final String iconKey18;

	static {
		iconKey14 = "iconKey14.png";
		iconKey16 = "iconKey16.png";
		iconKey11 = "iconKey11.png";
		iconKey23 = "iconKey23.png";
		iconKey26 = "iconKey26.png";
		iconKey13 = "iconKey13.png";
		iconKey8 = "iconKey8.png";
		iconKey28 = "iconKey28.png";
		iconKey31 = "iconKey31.png";
		iconKey22 = "iconKey22.png";
		iconKey1 = "iconKey1.png";
		iconKey29 = "iconKey29.png";
		iconKey21 = "iconKey21.png";
		iconKey17 = "iconKey17.png";
		iconKey25 = "iconKey25.png";
		iconKey18 = "iconKey18.png";
		iconKey9 = "iconKey9.png";
		prefix = "/com/lanvotro/icon/";
		iconKey27 = "iconKey27.png";
		iconKey2 = "iconKey2.png";
		iconKey6 = "iconKey6.png";
		iconKey30 = "iconKey30.png";
		iconKey19 = "iconKey19.png";
		iconKey24 = "iconKey24.png";
		iconKey12 = "iconKey12.png";
		iconKey4 = "iconKey4.png";
		iconKey20 = "iconKey20.png";
		iconKey15 = "iconKey15.png";
		iconKey7 = "iconKey7.png";
		iconKey3 = "iconKey3.png";
		iconKey10 = "iconKey10.png";
		iconKey5 = "iconKey5.png";
	}

	private Icons() {
		super();
	}

	public static String withPrefix(String value) {
		return prefix + value;
	}

	public static Icon iconForKey20(){
		return loadCachedIcon(iconKey20);
	}

public static Icon iconForKey21(){
		return loadCachedIcon(iconKey21);
	}

public static Icon iconForKey7(){
		return loadCachedIcon(iconKey7);
	}

public static Icon iconForKey19(){
		return loadCachedIcon(iconKey19);
	}

public static Icon iconForKey8Alias(){
		return loadCachedIcon(iconKey8);
	}

public static Icon iconForKey1(){
		return loadCachedIcon(iconKey1);
	}

public static ImageIcon iconForKey28(){
		return loadCachedIcon(iconKey28);
	}

public static Icon iconForKey16(){
		return loadCachedIcon(iconKey16);
	}

public static ImageIcon iconForKey23(){
		return loadCachedIcon(iconKey23);
	}

public static Icon iconForKey17(){
		return loadCachedIcon(iconKey17);
	}

public static Icon iconForKey18(){
		return loadCachedIcon(iconKey18);
	}

public static Icon iconForKey13(){
		return loadCachedIcon(iconKey13);
	}

public static Icon iconForKey15(){
		return loadCachedIcon(iconKey15);
	}

public static Icon iconForKey12(){
		return loadCachedIcon(iconKey12);
	}

public static Icon iconForKey6(){
		return loadCachedIcon(iconKey6);
	}

public static Icon iconForKey4(){
		return loadCachedIcon(iconKey4);
	}

public static Icon iconForKey14(){
		return loadCachedIcon(iconKey14);
	}

public static Icon iconForKey27(){
		return loadCachedIcon(iconKey27);
	}

public static Icon iconForKey30(){
		return loadCachedIcon(iconKey30);
	}

public static Icon iconForKey24(){
		return loadCachedIcon(iconKey24);
	}

public static Icon iconForKey26(){
		return loadCachedIcon(iconKey26);
	}

public static Icon iconForKey5(){
		return loadCachedIcon(iconKey5);
	}

public static Icon iconForKey29(){
		return loadCachedIcon(iconKey29);
	}

public static Icon iconForKey3(){
		return loadCachedIcon(iconKey3);
	}

public static Icon iconForKey11(){
		return loadCachedIcon(iconKey11);
	}

public static Icon iconForKey9(){
		return loadCachedIcon(iconKey9);
	}

public static Icon iconForKey22(){
		return loadCachedIcon(iconKey22);
	}

public static Icon iconForKey2(){
		return loadCachedIcon(iconKey2);
	}

public static Icon iconForKey25(){
		return loadCachedIcon(iconKey25);
	}

public static Icon iconForKey8(){
		return loadCachedIcon(iconKey8);
	}

	/**
	 * Returns a blank icon.
	 * @return the blank icon
	 */
	public static Icon blankIcon() {
		return new BlankIcon();
	}
	
	/**
	 * Returns a blank icon for the given number.
	 * 
	 * @param partial
	 * 		the value to display with the icon
	 * @return the numbered icon
	 */
	public static Icon iconWithNumber(int partial) {
		return new BlankIcon(partial);
	}

	private static String[] iconKeys = new String[74];
	static {
		iconKeys[0] = "com.lanvotro.icon.Icons";
		iconKeys[1] = "iconKeys1.png";
		iconKeys[2] = "iconKeys2.png";
		iconKeys[3] = "iconKeys3.png";
		iconKeys[4] = "iconKeys4.png";
		iconKeys[5] = "iconKeys5.png";
		iconKeys[6] = "iconKeys6.png";
		iconKeys[7] = "iconKeys7.png";
		iconKeys[8] = "iconKeys8.png";
		iconKeys[9] = "iconKeys9.png";
		iconKeys[10] = "iconKeys10.png";
		iconKeys[11] = "iconKeys11.png";
		iconKeys[12] = "iconKeys12.png";
		iconKeys[13] = "iconKeys13.png";
		iconKeys[14] = "iconKeys14.png";
		iconKeys[15] = "iconKeys15.png";
		iconKeys[16] = "iconKeys16.png";
		iconKeys[17] = "iconKeys17.png";
		iconKeys[18] = "iconKeys18.png";
		iconKeys[19] = "iconKeys19.png";
		iconKeys[20] = "iconKeys20.png";
		iconKeys[21] = "iconKeys21.png";
		iconKeys[22] = "iconKeys22.png";
		iconKeys[23] = "iconKeys23.png";
		iconKeys[24] = "iconKeys24.png";
		iconKeys[25] = "iconKeys25.png";
		iconKeys[26] = "iconKeys26.png";
		iconKeys[27] = "iconKeys27.png";
		iconKeys[28] = "iconKeys28.png";
		iconKeys[29] = "iconKeys29.png";
		iconKeys[30] = "iconKeys30.png";
		iconKeys[31] = "iconKeys31.png";
		iconKeys[32] = "iconKeys32.png";
		iconKeys[33] = "iconKeys33.png";
		iconKeys[34] = "iconKeys34.png";
		iconKeys[35] = "iconKeys35.png";
		iconKeys[36] = "iconKeys36.png";
		iconKeys[37] = "iconKeys37.png";
		iconKeys[38] = "iconKeys38.png";
		iconKeys[39] = "iconKeys39.png";
		iconKeys[40] = "iconKeys40.png";
		iconKeys[41] = "iconKeys41.png";
		iconKeys[42] = "iconKeys42.png";
		iconKeys[43] = "iconKeys43.png";
		iconKeys[44] = "iconKeys44.png";
		iconKeys[45] = "iconKeys45.png";
		iconKeys[46] = "iconKeys46.png";
		iconKeys[47] = "iconKeys47.png";
		iconKeys[48] = "iconKeys48.png";
		iconKeys[49] = "iconKeys49.png";
		iconKeys[50] = "iconKeys50.png";
		iconKeys[51] = "iconKeys51.png";
		iconKeys[52] = "iconKeys52.png";
		iconKeys[53] = "iconKeys53.png";
		iconKeys[54] = "iconKeys54.png";
		iconKeys[55] = "iconKeys55.png";
		iconKeys[56] = "iconKeys56.png";
		iconKeys[57] = "iconKeys57.png";
		iconKeys[58] = "iconKeys58.png";
		iconKeys[59] = "iconKeys59.png";
		iconKeys[60] = "iconKeys60.png";
		iconKeys[61] = "iconKeys61.png";
		iconKeys[62] = "iconKeys62.png";
		iconKeys[63] = "iconKeys63.png";
		iconKeys[64] = "iconKeys64.png";
		iconKeys[65] = "iconKeys65.png";
		iconKeys[66] = "iconKeys66.png";
		iconKeys[67] = "iconKeys67.png";
		iconKeys[68] = "iconKeys68.png";
		iconKeys[69] = "iconKeys69.png";
		iconKeys[70] = "iconKeys70.png";
		iconKeys[71] = "iconKeys71.png";
		iconKeys[72] = "iconKeys72.png";
		iconKeys[73] = "iconKeys73.png";
		iconCache = new HashMap();
	}

	public static Icon iconForIndex1() {
		return loadCachedIcon(iconKeys[1]);
	}

	public static Icon iconForIndex2() {
		return loadCachedIcon(iconKeys[2]);
	}

	public static Icon iconForIndex3() {
		return loadCachedIcon(iconKeys[3]);
	}

	public static Icon iconForIndex4() {
		return loadCachedIcon(iconKeys[4]);
	}

	public static Icon iconForIndex5() {
		return loadCachedIcon(iconKeys[5]);
	}

	public static Icon iconForIndex6() {
		return loadCachedIcon(iconKeys[6]);
	}

	public static Icon iconForIndex7() {
		return loadCachedIcon(iconKeys[7]);
	}

	public static Icon iconForIndex8() {
		return loadCachedIcon(iconKeys[8]);
	}

	public static Icon iconForIndex9() {
		return loadCachedIcon(iconKeys[9]);
	}

	public static Icon iconForIndex10() {
		return loadCachedIcon(iconKeys[10]);
	}

	public static Icon iconForIndex11() {
		return loadCachedIcon(iconKeys[11]);
	}

	public static Icon iconForIndex12() {
		return loadCachedIcon(iconKeys[12]);
	}

	public static Icon iconForIndex13() {
		return loadCachedIcon(iconKeys[13]);
	}

	public static Icon iconForIndex14() {
		return loadCachedIcon(iconKeys[14]);
	}

	public static Icon iconForIndex15() {
		return loadCachedIcon(iconKeys[15]);
	}

	public static Icon iconForIndex16() {
		return loadCachedIcon(iconKeys[16]);
	}

	public static Icon iconForIndex17() {
		return loadCachedIcon(iconKeys[17]);
	}

	public static Icon iconForIndex18() {
		return loadCachedIcon(iconKeys[18]);
	}

	public static Icon iconForIndex19() {
		return loadCachedIcon(iconKeys[19]);
	}

	public static Icon iconForIndex20() {
		return loadCachedIcon(iconKeys[20]);
	}

	public static Icon iconForIndex21() {
		return loadCachedIcon(iconKeys[21]);
	}

	public static Icon iconForIndex22() {
		return loadCachedIcon(iconKeys[22]);
	}

	public static Icon iconForIndex23() {
		return loadCachedIcon(iconKeys[23]);
	}

	public static Icon iconForIndex24() {
		return loadCachedIcon(iconKeys[24]);
	}

	public static Icon iconForIndex25() {
		return loadCachedIcon(iconKeys[25]);
	}

	public static Icon iconForIndex26() {
		return loadCachedIcon(iconKeys[26]);
	}

	public static Icon iconForIndex27() {
		return loadCachedIcon(iconKeys[27]);
	}

	public static Icon iconForIndex28() {
		return loadCachedIcon(iconKeys[28]);
	}

	public static Icon iconForIndex29() {
		return loadCachedIcon(iconKeys[29]);
	}

	public static Icon iconForIndex30() {
		return loadCachedIcon(iconKeys[30]);
	}

	public static Icon iconForIndex31() {
		return loadCachedIcon(iconKeys[31]);
	}

	public static Icon iconForIndex32() {
		return loadCachedIcon(iconKeys[32]);
	}

	public static Icon iconForIndex33() {
		return loadCachedIcon(iconKeys[33]);
	}

	public static Icon iconForIndex34() {
		return loadCachedIcon(iconKeys[34]);
	}

	public static Icon iconForIndex35() {
		return loadCachedIcon(iconKeys[35]);
	}

	public static Icon iconForIndex36() {
		return loadCachedIcon(iconKeys[36]);
	}

	public static Icon iconForIndex37() {
		return loadCachedIcon(iconKeys[37]);
	}

	public static Icon iconForIndex38() {
		return loadCachedIcon(iconKeys[38]);
	}

	public static Icon iconForIndex39() {
		return loadCachedIcon(iconKeys[39]);
	}

	public static Icon iconForIndex40() {
		return loadCachedIcon(iconKeys[40]);
	}

	public static Icon iconForIndex41() {
		return loadCachedIcon(iconKeys[41]);
	}

	public static Icon iconForIndex42() {
		return loadCachedIcon(iconKeys[42]);
	}

	public static Icon iconForIndex43() {
		return loadCachedIcon(iconKeys[43]);
	}

	public static Icon iconForIndex44() {
		return loadCachedIcon(iconKeys[44]);
	}

	public static Icon iconForIndex45() {
		return loadCachedIcon(iconKeys[45]);
	}

	public static Icon iconForIndex46() {
		return loadCachedIcon(iconKeys[46]);
	}

	public static Icon iconForIndex47() {
		return loadCachedIcon(iconKeys[47]);
	}

	public static Icon iconForIndex48() {
		return loadCachedIcon(iconKeys[48]);
	}

	public static Icon iconForIndex49() {
		return loadCachedIcon(iconKeys[49]);
	}

	public static Icon iconForIndex50() {
		return loadCachedIcon(iconKeys[50]);
	}

	public static Icon iconForIndex51() {
		return loadCachedIcon(iconKeys[51]);
	}

	public static Icon iconForIndex52() {
		return loadCachedIcon(iconKeys[52]);
	}

	public static Icon iconForIndex53() {
		return loadCachedIcon(iconKeys[53]);
	}

	public static Icon iconForIndex54() {
		return loadCachedIcon(iconKeys[54]);
	}

	public static Icon iconForIndex55() {
		return loadCachedIcon(iconKeys[55]);
	}

	public static Icon iconForIndex56() {
		return loadCachedIcon(iconKeys[56]);
	}

	public static Icon iconForIndex57() {
		return loadCachedIcon(iconKeys[57]);
	}

	public static Icon iconForIndex58() {
		return loadCachedIcon(iconKeys[58]);
	}

	public static Icon iconForIndex59() {
		return loadCachedIcon(iconKeys[59]);
	}

	public static Icon iconForIndex60() {
		return loadCachedIcon(iconKeys[60]);
	}

	public static Icon iconForIndex61() {
		return loadCachedIcon(iconKeys[61]);
	}

	public static Icon iconForIndex62() {
		return loadCachedIcon(iconKeys[62]);
	}

	public static Icon iconForIndex63() {
		return loadCachedIcon(iconKeys[63]);
	}

	public static Icon iconForIndex64() {
		return loadCachedIcon(iconKeys[64]);
	}

	public static Icon iconForIndex65() {
		return loadCachedIcon(iconKeys[65]);
	}

	public static Icon iconForIndex66() {
		return loadCachedIcon(iconKeys[66]);
	}

	public static Icon iconForIndex67() {
		return loadCachedIcon(iconKeys[67]);
	}

	public static Icon iconForIndex68() {
		return loadCachedIcon(iconKeys[68]);
	}

	public static Icon iconForIndex69() {
		return loadCachedIcon(iconKeys[69]);
	}

	public static Icon iconForIndex70() {
		return loadCachedIcon(iconKeys[70]);
	}

	public static Icon iconForIndex71() {
		return loadCachedIcon(iconKeys[71]);
	}

	public static Icon iconForIndex72() {
		return loadCachedIcon(iconKeys[72]);
	}

	public static Icon iconForIndex73() {
		return loadCachedIcon(iconKeys[73]);
	}

	protected static ImageIcon toGrayscale(ImageIcon icon) {
		GrayFilter filter = new GrayFilter(true, 10);
		FilteredImageSource img = new FilteredImageSource(icon.getImage()
				.getSource(), filter);
		Image image = Toolkit.getDefaultToolkit()
				.createImage(img);
		return new ImageIcon(image);
	}
	
	public static void copyResource(String resourceName, String targetFolderName)
		throws IOException {
		
		InputStream inStream = Icons.class.getResourceAsStream(resourceName);
		if (inStream == null) {
			throw new FileNotFoundException(resourceName);
		}
		if (! new File(targetFolderName).exists()) {
			throw new FileNotFoundException(targetFolderName);
		}
		OutputStream outStream =
			new FileOutputStream(
				new File(
					targetFolderName
						+ File.separator
						+ resourceName));
		IOUtility.copy(inStream, outStream);
	}
	
	public static ImageIcon loadCachedIcon(String path) {
		ImageIcon icon = (ImageIcon)iconCache.get(path);
		if (icon != null){
			return icon;
		}
		
		icon = new ImageIcon(Icons.class.getResource(path));
		iconCache.put(path, icon);
		return icon;
	}
	
	/** Decodes an obfuscated string constant (first step). */
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(chars[0] ^ 0x30);
		}
		return chars;
	}
	
	/** Decodes an obfuscated string constant (second step). */
	private static String fromXorChars(char[] input) {
		for (int i = 0,j=input.length; i < j; i++) {
			input[i] = (char) (input[i]^("\u000e\u0019\u0010\u001b0" .charAt(i%5)));
		}
		return new String(input).intern();
	}
}

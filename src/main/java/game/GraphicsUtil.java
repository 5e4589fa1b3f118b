package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Static helpers for loading paletted PNG pages and the resource index, and for drawing fills,
 * frames and stripes on Input.graphics.
 */
public final class GraphicsUtil
{
	public static int entryCount;
	public static int[] entryValues;
	public static String[] entryKeys;
	private static String[] entryTypes;

	/**
	 * Returns null when the resource can't be opened or decoded, because every exception is
	 * swallowed. Page 0 keeps the file's own PLTE. Page 1 selects the first page palette chunk,
	 * page 2 the next, and so on.
	 */
	public static final Image loadImage(String name, int page)
	{
		Image im = null;
		try
		{
			InputStream ips = null;
			ips = Input.openResource(("/" + name + ".png"));
			byte[] data = null;
			// When the stream reports its size, it is read in one call. Otherwise the bytes are
			// copied one at a time until read returns -1.
			if(ips.markSupported() && ips.available() > 0)
			{
				data = new byte[ips.available()];
				ips.read(data);				
			}
			else
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int b = 0;
				while ((b = ips.read()) >= 0)
				{       
					baos.write(b);
				}
				data = baos.toByteArray();
			}
			ips.close();
			
			if (data != null)
			{
				byte[] strippedData = stripChunks(data, page - 1);
				im = Image.createImage(strippedData, 0, strippedData.length);		
			}
		}
		catch (Exception e)
		{
		}		
		return im;
	}

	//copies only the PNG chunks needed to build the image for the given page
	private static byte[] stripChunks(byte[] data, int page)
	{
		// Walks the chunk list. Each chunk is a 4-byte length, a 4-byte name, the data and a
		// 4-byte CRC. The walk ends after IEND. Malformed data ends in an exception, and the bytes
		// written so far are returned.
		int pos = 0;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try
		{			
			//standard header
			dos.write(data, 0, 8);
			
			pos = 8;
			int chunkSize = 0; 
			int chunkName = 0; 
			do
			{
				// chunkSize counts only the data bytes, hence the +12 when a whole chunk is
				// copied.
				chunkSize = Screen.readIntAt(data, (pos )); pos = pos + 4;
				
				chunkName = Screen.readIntAt(data, (pos )); //next 4
				// Page chunk names are consecutive ints from one base name. The page>=0 test keeps
				// a negative page from matching. The name is patched in data and then restored, so
				// the caller's array ends up unchanged.
				if(chunkName==( 1782666863 + page ) && page>=0) 
				{
					//rename the chunk of this page to PLTE and write this chunk
					Screen.writeIntAt(data, (pos), 1347179589);
					
					dos.write(data, (pos - 4), chunkSize + 4 + 8 );//write this chunk (+8 for chunk name and length, +4 for CRC)
					//restore the original chunk name
					Screen.writeIntAt(data, (pos), ( 1782666863 + page ) );
				}
				else 
				{
					//PLTE only when no page is requested, plus IHDR, IDAT, tRNS and IEND
					if((chunkName==1347179589 && page<0)
							|| chunkName==1229472850 || chunkName==1229209940 || chunkName==1951551059
							|| chunkName==1229278788	)
					{
						dos.write(data, (pos - 4), chunkSize + 4 + 8);//write this chunk (+8 for chunk name and length, +4 for CRC)
					}
				}
				
				// pos points at the chunk data here. Skipping the data and then the CRC lands on
				// the next chunk's length.
				pos = pos + chunkSize + 4;
				
				pos = pos + 4;//crc
			}while(!(chunkName==1229278788));//quit when we reach the IEND chunk
		}
		catch(Exception e){}

		return baos.toByteArray();
	}
	
	//loads the resource index: per entry a 4-byte key, a 4-byte type and an int value
	public static void loadResourceIndex()
	{			
		try
		{				
			// Layout is an unsigned byte count (0 to 255), then the entries. If a read fails,
			// entryCount stays set and the rest of the arrays stay null or 0.
			DataInputStream dis = new DataInputStream(new StringBuffer().getClass().getResourceAsStream("/IMGZ"));
			entryCount = dis.readUnsignedByte();            				
			entryValues = new int[entryCount];
			entryKeys = new String[entryCount];
			entryTypes = new String[entryCount];			
			byte[] keyBuffer = new byte[4];
			for(int i = 0; i < entryCount; i++)
			{
				dis.readFully(keyBuffer); 
				entryKeys[i] = new String(keyBuffer);
				dis.readFully(keyBuffer);
				entryTypes[i] = new String(keyBuffer);
				entryValues[i] = dis.readInt();
			}			
			dis.close();
		}		
		catch(Exception exc)
		{
		}
	}
	
	/**
	 * createSprite and createSpriteAt pass a null image and leave loading to the sprite.
	 */
	public static final AnimatedSprite createSpriteWithImage(String spriteName, Image im, int page)
	{
		AnimatedSprite sprite = new AnimatedSpriteImpl();
		sprite.load(spriteName, im, page);
		return sprite;
	}
	
	public static final AnimatedSprite createSprite(String spriteName)
	{
		return GraphicsUtil.createSpriteWithImage(spriteName, null, 0);
	}
	
	public static final AnimatedSprite createSpriteAt(String spriteName, int page)
	{
		return GraphicsUtil.createSpriteWithImage(spriteName, null /* not required for creating sprite */, page); 
	}
		
	/** Fills a rectangle with a vertical (top2down) or horizontal color gradient, in bands of 4 pixels.*/
	public static final void fillGradient(boolean top2down, int x, int y, int boxWidth, int boxHeight, int colorFrom, int colorTo, int dummy)
	{
		int i = 0;
		// Colors are expected as 0xRRGGBB, because bits above 23 are not masked out of red.
		int fromRed   = colorFrom >> 16;
		int fromGreen = (colorFrom >> 8) & 0x000000FF;
		int fromBlue  = colorFrom & 0x000000FF;
		int toRed   = colorTo >> 16;
		int toGreen = (colorTo >> 8) & 0x000000FF;
		int toBlue  = colorTo & 0x000000FF;
		int red   = fromRed - toRed;
		int green = fromGreen - toGreen;
		int blue  = fromBlue - toBlue;   
	
		// limit is rounded down to a multiple of the band size. For example, a height of 30 gives
		// limit 28, and the last 2 pixels are filled after the loop.
		int resolution = 4; // min
		int limit = ((top2down) ? boxHeight : boxWidth);
		if ((limit -= (limit % (resolution))) <= 0)
			return;
		if (((top2down) ? boxHeight : boxWidth) <= 0)
			return;
	   
		// the division is expensive but necessary to calculate a more accurate step iteration   
		int redMap = ((red << 10) / limit) * resolution;  
		int greenMap = ((green << 10) / limit) * resolution;      
		int blueMap = ((blue << 10) / limit) * resolution;
	 
		// Channels use 10-bit fixed point. For red 255 to 0 over limit 28: 261120/28 = 9325, times
		// 4 = 37300 per band. The first band is already one step past colorFrom.
		red   = (fromRed << 10);
		green = (fromGreen << 10);
		blue  = (fromBlue << 10);
		
		for (; i < limit; i += resolution) 
		{   
			red -= redMap;
			green -= greenMap;
			blue -= blueMap;
	
			// 261120 is 255 << 10
			if (red > 261120) red = 261120;
			if (green > 261120) green = 261120;
			if (blue > 261120) blue = 261120;
	
			if (red < 0) red = 0;
			if (green < 0) green = 0;
			if (blue < 0) blue = 0;
	
			Input.graphics.setColor(red >> 10, green >> 10, blue >> 10);
			
			if (top2down) 
				Input.graphics.fillRect(x, y + i, boxWidth, resolution);
			else
				Input.graphics.fillRect(x + i, y, resolution, boxHeight);
		}
		// TODO: resolve limited precision
		if (limit < ((top2down) ? boxHeight : boxWidth))
		{
			// Leftover pixels reuse the color of the last band, which is still set.
			if (top2down) 
				Input.graphics.fillRect(x, y + i, boxWidth, boxHeight - limit);
			else
				Input.graphics.fillRect(x + i, y, boxWidth - limit, boxHeight);
		}
	} 
	
	public static final void fillScreen(int color)
	{
		Input.graphics.setColor(color);
		// The clip is widened first so an earlier clip can't limit the fill. It stays full-screen
		// afterwards.
		Input.graphics.setClip(0       , 0        , Screen.width     , Screen.height);
		Input.graphics.fillRect(       0, 0        , Screen.width , Screen.height);
	}
	
	public static final void resetClip()
	{
		Input.graphics.setClip(0       , 0        , Screen.width     , Screen.height);
	}
	
	/** Draws a thick blank (fill = -1) or colored (fill = color) framed box.*/
	public static final void drawFramedBox(int x, int y, int boxWidth, int boxHeight, AnimatedSprite spr, int framesIndex, int colorFrom, int colorTo)
	{
		// the image dimensions are the same for all the contours
		int outerLimitWidth = spr.partWidth[framesIndex];
		int outerLimitHeight = spr.partHeight[framesIndex];   
		
		// The inner area is the box minus one corner size on each side.
		int cornersWidth =  outerLimitWidth << 1;
		int cornersHeight = outerLimitHeight << 1;
	
		if (colorFrom != -1)
		{
			if (colorFrom == colorTo)
			{
				Input.graphics.setColor(colorFrom);
				Input.graphics.fillRect(x + outerLimitWidth, y + outerLimitHeight, boxWidth - cornersWidth, boxHeight - cornersHeight);		
			}
			else
			{
				// The gradient reaches 7 pixels under the frame on every side, 14 in total. The
				// frame is drawn over it afterwards.
				fillGradient(true, x + outerLimitWidth - 7, y + outerLimitHeight - 7, boxWidth - cornersWidth + 14, boxHeight - cornersHeight + 14, colorFrom, colorTo, 1);
			}
		}
	
		// drawing the contours (frame)
		spr.onSpecial(x, y, framesIndex);
		// The sprite must hold eight consecutive parts from framesIndex: four corners, then the
		// top, bottom, left and right edges.
		spr.onSpecial(x + boxWidth - outerLimitWidth, y, ++framesIndex);
		spr.onSpecial(x, y + boxHeight - outerLimitHeight, ++framesIndex);
		spr.onSpecial(x + boxWidth - outerLimitWidth, y + boxHeight - outerLimitHeight, ++framesIndex);
	
		tileRegion(x + outerLimitWidth, y, boxWidth - cornersWidth, outerLimitHeight, spr, ++framesIndex);
		tileRegion(x + outerLimitWidth, y + boxHeight - outerLimitHeight, boxWidth - cornersWidth, outerLimitHeight, spr, ++framesIndex);				
		tileRegion(x, y + outerLimitHeight, outerLimitWidth, boxHeight - cornersHeight, spr, ++framesIndex);
		tileRegion(x + boxWidth - outerLimitWidth, y + outerLimitHeight, outerLimitWidth, boxHeight - (outerLimitHeight << 1), spr, ++framesIndex);		
	}
	
	//repeats the given frame over the region, clipped to it
	private static void tileRegion(int x, int y, int regionWidth, int regionHeight, AnimatedSprite spr, int index)
	{
		// clipRect only narrows the clip, so the caller's clip is saved here and restored at the
		// end.
		int clipX = Input.graphics.getClipX();
		int clipY = Input.graphics.getClipY();
		int clipWidth = Input.graphics.getClipWidth();
		int clipHeight = Input.graphics.getClipHeight();
				
		int tileX = x;
		int xLimit = x + regionWidth;
		int yLimit = y + regionHeight;
		
		int frameWidth = spr.getPartWidth(index);
		int frameHeight = spr.getPartHeight(index); 
		
		// Frame width and height must be positive, or these loops never end.
		for (int tileY = y; tileY < yLimit; tileY = tileY + frameHeight)
		{
			while (tileX < xLimit)
			{
				Input.graphics.clipRect(x, y, regionWidth , regionHeight);				
				spr.onSpecial(tileX, tileY, index);
				tileX += frameWidth;
			}
			// NOTE: the last width may overlap with another piece of the box 
			tileX = x;
		}
		
		// recovering original clip values		
		Input.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	/** Creates striping effect inside specified area. */
	public static final void drawDiagonalStripes(int fillX, int fillY, int fillWidth, int fillHeight)
	{
		// The clip is intersected with the area. resetClip then sets the full screen rather than
		// the prior clip.
		Input.graphics.clipRect(fillX, fillY, fillWidth, fillHeight);		
		if (fillHeight > fillWidth)
		{
			int point3x = fillX + fillWidth - 1;
			int point3y = fillY + fillHeight + fillWidth;
			int offset = fillWidth - 1;
			// Lines are 2 pixels apart and rise by one pixel per pixel across. They run fillWidth
			// past the bottom so the last corner is covered.
			for (int y = fillY; y < point3y; y += 2)
			{
				Input.graphics.drawLine(fillX, y, point3x, y - offset);
			}
		}
		else
		{
			int point3x = fillX + fillWidth + fillHeight;
			int point3y = fillY + fillHeight - 1;
			int offset = fillHeight - 1;
			for (int x = fillX; x < point3x; x += 2)
			{
				Input.graphics.drawLine(x, fillY, x - offset, point3y);
			}		
		}
		GraphicsUtil.resetClip();
	}
}

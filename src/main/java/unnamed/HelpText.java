/*
 * Holds the About and Help screen text, one string per displayed line, and the fonts and line
 * metrics shared by callers. The static initializer measures these once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class HelpText {
	public static String[] aboutTexts = {"*=关于=*", "[游戏名称]", "智力宝宝大考验", "[公司名称]", "示例互动", "娱乐科技", "工作室 ", "[公司网址]", "www.studio.example", "[客服电话]", "10000000000,", "10000000001,", "4000000000 ", "[客服E-mail]", "service@studio.example", "[版本号]", "1.0.0", ""}; 
	public static String[] helpTexts = {"*=帮助=*", "[使用说明]", "宝宝的目标就是选择正确的字母并巧妙的通过各种障碍来达到终点顺利过关。 ", "[操作说明]", "数字键2/4/6/8或方向键：控制宝宝移动 ", "数字键5或确认键：确认 ", "数字键*：重新玩当前关卡游戏 ", "数字键#：观察整个地图(数字键2/4/6/8或方向键滚动屏幕) ", "左软键：弹出菜单/确认 ", "右软键：返回 ", ""};
	public static final Font smallFont;
	public static final Font largeFont;
	public static final int sampleCharWidth;
	public static final int fontHeight;
	public static final int lineHeight;
	
	static {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Width of one full-width CJK glyph in the small font.
		sampleCharWidth = HelpText.smallFont.stringWidth("魔");
		fontHeight = smallFont.getHeight();
		// Adds 2 pixels of spacing, so a 14-pixel font gives 16-pixel lines.
		lineHeight = smallFont.getHeight() + 2;
	}
}

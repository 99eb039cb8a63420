/*
 * Builds the renderer. It first registers the two external fonts with the shared XmdfFontInfo,
 * then constructs an XmdfRenderer from the reader and the body and heading fonts.
 */
package jp.co.welrirel.xmdf;

import android.content.Context;

import java.io.File;

import jp.co.welrirel.android.xmdf2.depend.XmdfFontInfo;
import jp.co.welrirel.base.ebook.data.FontInfo;
import jp.co.welrirel.base.ebook.io.Reader;
import jp.co.welrirel.base.ebook.renderer.Renderer;

/**
 * 本に合ったレンダラーを生成するクラス.
 */
public class RendererFactory {

    /**
     * XMDFレンダラーを生成します.
     * 外字フォントはファミリー名で、ファミリー名がなければ拡張子を除いたファイル名で登録します.
     * @param context コンテキスト(Looper のあるスレッドで呼ぶこと)
     * @param reader 本の読み込み元
     * @param fontInfo 本文フォント
     * @param subFontInfo 見出しフォント
     * @param extFontInfoA 外字フォントA
     * @param extFontInfoB 外字フォントB
     * @return レンダラー
     */
    public static Renderer createRenderer(Context context, Reader reader, FontInfo fontInfo,
            FontInfo subFontInfo, FontInfo extFontInfoA, FontInfo extFontInfoB) throws Exception {
        XmdfFontInfo xmdfFontInfo = XmdfFontInfo.getInstace();
        // Both external fonts are required: a null entry here throws NullPointerException.
        for (FontInfo ext : new FontInfo[] { extFontInfoA, extFontInfoB }) {
            String name = ext.getFamilyName();
            if (name == null) {
                // Strips only the last extension: "gaiji.a.ttf" becomes "gaiji.a", and a name
                // without a dot is kept whole.
                name = new File(ext.getPath()).getName().replaceFirst("\\.[^.]*$", "");
            }
            xmdfFontInfo.addFontFileSetList(name, ext.getPath());
        }
        return new XmdfRenderer(context, reader, fontInfo, subFontInfo);
    }
}

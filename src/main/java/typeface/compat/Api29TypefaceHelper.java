package typeface.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import base.LocationHelper;
import fontprovider.FontProviderEntry;
import fontresource.FontFamilyFiles;
import fontresource.FontFileInfo;

import java.io.IOException;
import java.io.InputStream;

public final class Api29TypefaceHelper extends LocationHelper
{
    /**
     * Returns the font whose style is closest to the BOLD/ITALIC flags in style. Ties keep the
     * earlier font, since only a strictly lower score replaces it. The family must hold at least
     * one font, because getFont(0) is read unconditionally.
     */
    public static Font findBestFont(FontFamily fontFamily, int style)
    {
        FontStyle fontStyle = new FontStyle((style & android.graphics.Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL, (style & android.graphics.Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

        Font bestFont = fontFamily.getFont(0);
        int bestScore = styleDistance(fontStyle, bestFont.getStyle());

        for (int i = 1; i < fontFamily.getSize(); ++i) {
            Font candidate = fontFamily.getFont(i);
            int score = styleDistance(fontStyle, candidate.getStyle());

            if (score < bestScore) {
                bestScore = score;
                bestFont = candidate;
            }
        }

        return bestFont;
    }


    /**
     * A slant mismatch costs 2, and each full 100 of weight difference costs 1, using integer
     * division. Example: for a required weight of 700 italic, a 400 italic font scores 0 + 3 = 3
     * and a 700 upright font scores 2 + 0 = 2, so the upright one wins. A difference of 450
     * against 400 scores 0.
     */
    public static int styleDistance(FontStyle required, FontStyle provided) {
        int italicParameterDistance = ((required.getSlant() == provided.getSlant()) ? 0 : 2);
        return italicParameterDistance + (Math.abs(required.getWeight() - provided.getWeight()) / 100);

    }

    @Override
    public final Typeface createFromResourceFile(Context context, Resources resources, int id, String path, int style)
    {
        try
        {
            // The style argument is ignored; the typeface takes its style from the font itself.
            // Any failure, such as an unreadable resource, yields null.
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    @Override
    public final Typeface createFromInputStream(Context context, InputStream inputStream)
    {
        // Stream-based creation is not supported on this path; use the resource, font-info or
        // provider variants instead.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public final Typeface createFromFontInfo(Context context, FontFamilyFiles fontFamilyFiles, Resources resources, int style)
    {
        try
        {
            // FontFamily.Builder needs an initial font, so it is created from the first file that
            // loads. Files failing with IOException are skipped.
            FontFamily.Builder fontBuilder = null;
            FontFileInfo[] fontFiles = fontFamilyFiles.entries;
            for (FontFileInfo fontFile : fontFiles)
            {
                try
                {
                    Font.Builder fontFileBuilder = new Font.Builder(resources, fontFile.resourceId)
                            .setWeight(fontFile.weight)
                            .setSlant(fontFile.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(fontFile.ttcIndex)
                            .setFontVariationSettings(fontFile.variationSettings);
                    Font latestFont = fontFileBuilder.build();
                    if (fontBuilder == null) fontBuilder = new FontFamily.Builder(latestFont);
                    else fontBuilder.addFont(latestFont);
                }
                catch (IOException ignored)
                {

                }
            }
            // Null when no file in the family could be loaded.
            if (fontBuilder == null) return null;


            FontFamily family = fontBuilder.build();

            // The typeface style is the one of the loaded font closest to the requested style.
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(findBestFont(family, style).getStyle())
                    .build();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public final Typeface createFromProviderEntries(Context context, FontProviderEntry[] entries, int style)
    {
        ContentResolver resolver = context.getContentResolver();
        try
        {
            FontFamily.Builder fontBuilder = null;
            for (FontProviderEntry entry : entries)
            {
                try
                {
                    // A null descriptor skips the entry. The descriptor is closed once the font
                    // has been built from it.
                    ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(entry.uri, "r", null);
                    if (fileDescriptor != null)
                    {
                        try (var ignored = fileDescriptor)
                        {
                            Font.Builder fontBuilderInner = new Font.Builder(fileDescriptor)
                                    .setWeight(entry.weight)
                                    .setSlant(entry.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                                    .setTtcIndex(entry.ttcIndex);
                            Font latestFont = fontBuilderInner.build();
                            if (fontBuilder == null) fontBuilder = new FontFamily.Builder(latestFont);
                            else fontBuilder.addFont(latestFont);
                        }
                    }
                } catch (IOException ignored) { }
            }
            // Null when no provider entry produced a font.
            if (fontBuilder == null) return null;

            FontFamily family = fontBuilder.build();

            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(findBestFont(family, style).getStyle())
                    .build();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public final FontProviderEntry findBestProviderEntry(FontProviderEntry[] entries, int style)
    {
        // Not supported on this path; selection happens through findBestFont instead.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}

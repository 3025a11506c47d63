/*
 * Renders strike tags for Html.fromHtml: the opening tag leaves a zero-width SPAN_MARK_MARK marker
 * at the output's end, and the closing tag swaps the last marker found for a strikethrough over
 * the text between them.
 */
package com.ixnera.android.app.util;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

/**
 * Renders &lt;strike&gt;...&lt;/strike&gt; as a StrikethroughSpan in Html.fromHtml.
 */
public class StrikeHtmlTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (!tag.equalsIgnoreCase("strike")) {
			return;
		}
		int len = output.length();
		if (opening) {
			output.setSpan(new StrikethroughSpan(), len, len, Spanned.SPAN_MARK_MARK);
		} else {
			StrikethroughSpan[] spans = output.getSpans(0, len, StrikethroughSpan.class);
			for (int i = spans.length - 1; i >= 0; i--) {
				if (output.getSpanFlags(spans[i]) == Spanned.SPAN_MARK_MARK) {
					int start = output.getSpanStart(spans[i]);
					output.removeSpan(spans[i]);
					// Example: a marker at 4 and a closing tag at len 4 enclose no text, so the
					// marker is dropped and no span is added.
					if (start != len) {
						output.setSpan(new StrikethroughSpan(), start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					return;
				}
			}
		}
	}
}

/*
 * Builds the home screen's cards from the card_item layout. Each card gets the style's background
 * (or highlight) colour, an icon, and a title and description in the style's text colour. It is
 * then appended to the container and returned so the caller can attach click handling.
 */
package d5;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.CardStyle;

/**
 * Builds the home's cards: each one is added to the end of the container and returned.
 */
public class CardBuilder {

    public View build(ViewGroup container, String title, String description, int iconRes, CardStyle style) {
        return buildHighlighted(container, title, description, iconRes, style, false);
    }

    public View buildHighlighted(ViewGroup container, String title, String description, int iconRes,
                                 CardStyle style, boolean highlighted) {
        // Inflating with attachToRoot false gives the card the container's layout params without
        // adding it; the addView below then adds it exactly once.
        View card = LayoutInflater.from(container.getContext()).inflate(R.layout.card_item, container, false);
        card.setBackgroundColor(highlighted ? style.highlightColor : style.backgroundColor);
        ((ImageView) card.findViewById(R.id.card_icon)).setImageResource(iconRes);
        TextView titleView = card.findViewById(R.id.card_title);
        TextView descriptionView = card.findViewById(R.id.card_desc);
        titleView.setText(title);
        titleView.setTextColor(style.textColor);
        descriptionView.setText(description);
        descriptionView.setTextColor(style.textColor);
        container.addView(card);
        return card;
    }
}

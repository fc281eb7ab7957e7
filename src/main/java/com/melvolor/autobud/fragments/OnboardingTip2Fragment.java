/*
 * Builds the second onboarding page in the shared non-scrolling layout: a title, an image and a
 * description whose '#'-wrapped phrase is recoloured with the primary colour, given a typeface
 * span, and stripped of its markers. Each time the page becomes visible it also asks for fine
 * location permission if that permission has not been granted.
 */
package com.melvolor.autobud.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvolor.autobud.R;
import com.melvolor.autobud.helpers.CustomScrollView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnboardingTip2Fragment extends SpinnerFragment
{
    public OnboardingTip2Fragment()
    {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_onboarding, container, false);
        CustomScrollView cSV = (CustomScrollView) layout.findViewById(R.id.scroll);
        // The scroll view is locked so the page stays fixed.
        cSV.setEnableScrolling(false);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getResources().getString(
                R.string.onboarding_second_tip_title));
        TextView description = (TextView) layout.findViewById(R.id.description);
        SpannableStringBuilder builder = new SpannableStringBuilder(getResources().getString(R.string.onboarding_second_tip_description));
        // Matched against the same text the builder holds, so match offsets apply directly to the
        // builder.
        String textToProcess = getResources().getString(R.string.onboarding_second_tip_description);
        // Lazy match, so each pair of '#' marks one phrase.
        Pattern regex = Pattern.compile("#(.*?)#");
        Matcher m = regex.matcher(textToProcess);
        String fontPath = "fonts/AhmetAltun-HalisR-Medium.otf";
        int position = 0;
        // Two slots hold one marked phrase: its opening and closing '#'.
        int[] positionsStart = new int[2];
        int[] positionsEnd = new int[2];
        while (m.find())
        {
            // Styling includes the '#' characters, which are removed afterwards; the builder then
            // narrows the spans to the phrase.
            builder.setSpan(new TypefaceSpan(fontPath), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorPrimary)), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // Each marker is stored as a one-character range, in text order.
            positionsStart[position] = m.start();
            positionsEnd[position] = m.start() + 1;
            position += 1;
            positionsStart[position] = m.end() - 1;
            positionsEnd[position] = m.end();
            position += 1;

        }
        // Strip the '#' markers; each removal shifts the later positions left by one
        int toAdd = 0;
        for (int i = 0; i < position; i++)
        {
            // Worked example with "Use #GPS# here": the ranges are 4-5 and 8-9; after the first
            // removal the second shifts to 7-8, leaving "Use GPS here".
            builder.replace(positionsStart[i] + toAdd, positionsEnd[i] + toAdd, "");
            toAdd -= 1;
        }
        description.setText(builder);
        ImageView image = (ImageView) layout.findViewById(R.id.image);
        image.setImageResource(R.drawable.ic_onboarding_tip2);
        return layout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // The permission check runs on every show, so a refused request is asked for again the
        // next time the page appears.
        if (isVisibleToUser)   {
            getGPSPermission();
        }
    }

    private void getGPSPermission()
    {
        // Asks only while fine location is not granted; once granted, nothing happens.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Uses request code 0, and the result is delivered to the hosting activity's
            // permission callback, not to this fragment.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);

        }
    }

}

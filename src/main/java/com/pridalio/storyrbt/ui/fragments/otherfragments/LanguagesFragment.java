/*
 * Lists three interface languages, each with a flag, and marks one of them as selected. If a
 * language was chosen earlier, the entry whose abbreviation matches the stored one is selected.
 * Otherwise the choice is matched against the device locale through the app's available-language
 * keys. Tapping an entry stores the choice in AppPreferences and passes it to Utils.setLocale
 * along with the host activity.
 */
package com.pridalio.storyrbt.ui.fragments.otherfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridalio.storyrbt.R;
import com.pridalio.storyrbt.adapters.LanguagesAdapter;
import com.pridalio.storyrbt.common.AppPreferences;
import com.pridalio.storyrbt.common.ImageUtils;
import com.pridalio.storyrbt.common.Utils;
import com.pridalio.storyrbt.interfaces.OnRecyclerItemClickListener;
import com.pridalio.storyrbt.pojo.Language;
import com.pridalio.storyrbt.ui.App;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguagesFragment extends Fragment
        implements OnRecyclerItemClickListener.onLanguageItemClickListener {

    private AppPreferences preferences;
    private List<Language> languageList;
    private LanguagesAdapter languagesAdapter;
    private CircleImageView civPicture;

    private AppCompatImageView ivBack;
    private TextView tvLanguagesTitle;
    private RecyclerView rvLanguages;
    private RelativeLayout relativeLayout2;

    public LanguagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_languages, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        relativeLayout2 = view.findViewById(R.id.relativeLayout2);
        ivBack = view.findViewById(R.id.iv_back);
        civPicture = view.findViewById(R.id.civPicture);
        tvLanguagesTitle = view.findViewById(R.id.tv_languages_title);
        rvLanguages = view.findViewById(R.id.rv_languages);
        preferences = new AppPreferences(requireContext());
        // The list is created empty in init and filled in onViewCreated, so each new view starts
        // from fresh entries rather than adding to old ones.
        languageList = new ArrayList<>();
        // Back finishes the host activity instead of popping a back stack.
        ivBack.setOnClickListener(v->requireActivity().finish());

        // The avatar loads only when a non-empty image path is stored.
        if (preferences.getString("imagePath") != null &&
                !preferences.getString("imagePath").isEmpty())
            ImageUtils.downloadImage(requireContext(),
                    preferences.getString("imagePath"),
                    civPicture, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLanguagesRecyclerView();
    }

    private void initLanguagesRecyclerView() {
        rvLanguages.setLayoutManager(
                new LinearLayoutManager(requireContext(),
                        RecyclerView.VERTICAL, false));

        // The abbreviation strings are compared with equals against both the stored preference and
        // the availableLanguages keys, so they must match those values exactly, including case.
        languageList.add(new Language(0,
                getString(R.string.english),
                "en-US",
                ContextCompat.getDrawable(requireContext(), R.drawable.flag_united_kingdom),
                false));

        languageList.add(new Language(2, getString(R.string.uzbek),
                "uz-Latn-UZ",
                ContextCompat.getDrawable(requireContext(), R.drawable.flag_uzbekistan),
                false));

        languageList.add(new Language(3,
                getString(R.string.russian),
                "ru-RU",
                ContextCompat.getDrawable(requireContext(), R.drawable.flag_russian_federation),
                false));

        /**
         * Selecting previously selected language, as well as, if there is any language preselected
         * in the phone's settings
         */
        if (preferences.getBoolean("isLanguageChosen")) {
            for (Language language: languageList)
                if (language.getLanguageAbbrv().equals(preferences.getString("language")))
                    language.setSelected(true);
        }
        else {
            for (String languageStr: App.getInstance().availableLanguages().keySet())

                /** Select the choice according to the phone's preferred language */
                if (languageStr.equalsIgnoreCase(Locale.getDefault().getLanguage()) ||
                        languageStr.contains(Locale.getDefault().getLanguage())) {
                    for (Language language : languageList)
                        if (language.getLanguageAbbrv().equals(languageStr))
                            language.setSelected(true);
                }
        }

        // The fragment passes itself as the click listener, so taps on a row come back to
        // onLanguageSelected.
        languagesAdapter = new LanguagesAdapter(requireContext(), languageList,
                LanguagesFragment.this);
        rvLanguages.setAdapter(languagesAdapter);
    }

    @Override
    public void onLanguageSelected(String languageAbbrv, int position) {
        // The abbreviation and the chosen flag are stored before setLocale runs, so the next time
        // this list is built it takes the stored-choice branch and selects this entry.
        preferences.putString("language", languageAbbrv);
        preferences.putBoolean("isLanguageChosen", true);
        Utils.setLocale(languageAbbrv, requireActivity(), requireActivity().getClass());
    }
}

/*
 * Shows the contact's name, surname and e-mail, a theme choice and a language choice, plus an
 * extra field prefilled with the app name when that name is longer than one character. Changing
 * the language choice swaps the app locale, reloads its resources, reinitializes the canvas and
 * calls initItems again so labels pick up the new strings. Changing the theme choice applies the
 * matching theme at once. A soft-key press stores the selected theme index and shows the parent's
 * screen again.
 */
package com.sp.app.forms.support;

import com.sp.app.AppSettings;
import com.sp.app.sobjects.Contact;

import lib.com.sp.common.gui.BaseCanvas;
import lib.com.sp.common.gui.Theme;
import lib.com.sp.common.gui.components.ItemListener;
import lib.com.sp.common.gui.components.Painter;
import lib.com.sp.common.gui.components.buttons.ButtonBar;
import lib.com.sp.common.gui.components.buttons.ButtonEvent;
import lib.com.sp.common.gui.components.buttons.ButtonListener;
import lib.com.sp.common.gui.components.items.ChoiceField;
import lib.com.sp.common.gui.components.items.InputField;
import lib.com.sp.common.gui.forms.FormContainer;
import lib.com.sp.common.gui.forms.dialog.ItemDialog;
import lib.com.sp.common.lang.LanguageResources;

/**
 * Settings dialog: user details, theme and language.
 */
public final class SettingsForm extends ItemDialog implements
        ButtonListener, ItemListener {

    private InputField nameField =
            new InputField(this, (byte) 2);
    private InputField surnameField =
            new InputField(this, (byte) 2);

    /**
     * Option order here is the index that saveTheme stores and that itemChanged maps to theme ids
     * 0 to 3, so reordering options changes which theme an index means.
     */
    private ChoiceField themeChoice =
            new ChoiceField(this);
    /**
     * Option order must match the index the constructor selects from the app's language prefix.
     */
    private ChoiceField languageChoice =
            new ChoiceField(this);
    private InputField extraField =
            new InputField(this, (byte) 2);
    private InputField emailField =
            new InputField(this, (byte) 2);

    /**
     * Builds a fresh soft-key bar and sets the labels from BaseCanvas.language. It runs once from
     * the constructor and again after each language change, so those labels follow the new
     * strings. The language and e-mail labels are fixed English text and stay the same in every
     * locale.
     */
    private void initItems() {
        softKeys = new ButtonBar();
        softKeys.setListener(this); // => onButtonPressed()

        extraField.setLabel(BaseCanvas.language.getString(272));
        nameField.setLabel(BaseCanvas.language.getString(53));
        surnameField.setLabel(BaseCanvas.language.getString(54));
        languageChoice.setLabel("My Language:");
        themeChoice.setLabel(BaseCanvas.language.getString(89));
        emailField.setLabel("E-mail:");
        emailField.setEmailMode();
    }

    public SettingsForm(FormContainer container, Contact c, String lbl, int mode) {
        super(container, lbl, mode);

        initItems();

        // Set image choices
        themeChoice.addOption("Blue sky");
        themeChoice.addOption("Orange");
        themeChoice.addOption("Green pease");
        themeChoice.addOption("Rock&Roll");

        // Preselects the theme index stored by saveTheme in onButtonPressed.
        themeChoice.setSelectedIndex(BaseCanvas.app.getTheme());

        // itemChanged matches these names by prefix, so renaming an option here needs the same change
        // there.
        languageChoice.addOption("English");
        languageChoice.addOption("Russian");
        languageChoice.addOption("Latvian");
        languageChoice.addOption("Lithuanian");
        languageChoice.addOption("Bulgarian");

        // Select by current language
        if (BaseCanvas.app.getLanguage().startsWith("en")) {
            languageChoice.setSelectedIndex(0);
        } else if (BaseCanvas.app.getLanguage().startsWith("ru")) {
            languageChoice.setSelectedIndex(1);
        } else if (BaseCanvas.app.getLanguage().startsWith("lv")) {
            languageChoice.setSelectedIndex(2);
        } else if (BaseCanvas.app.getLanguage().startsWith("lt")) {
            languageChoice.setSelectedIndex(3);
        } else if (BaseCanvas.app.getLanguage().startsWith("bg")) {
            // A language that matches none of these five prefixes sets no index, so the choice
            // keeps the selection ChoiceField starts with.
            languageChoice.setSelectedIndex(4);
        }

        // itemChanged tells the two choices apart by reference; any item other than languageChoice
        // takes the theme branch.
        languageChoice.setChangeListener(this);
        themeChoice.setChangeListener(this);

        // Populate fields (user name, surname, email, and extra)
        nameField.setText(c.getName());
        surnameField.setText(c.getSurname());

        // An e-mail starting with NaN is shown as an empty field. c.getEmail() is dereferenced
        // here, so it must not be null.
        if (c.getEmail().startsWith("NaN")) {
            emailField.setText("");
        } else {
            emailField.setText(c.getEmail());
        }

        // Items appear in the order added: name, surname, e-mail, theme, language, and then the
        // extra field when it applies.
        addItem(nameField);
        addItem(surnameField);
        addItem(emailField);
        addItem(themeChoice);
        addItem(languageChoice);

        // Example: a null or one-character app name leaves extraField off the form, even though
        // initItems still gives it a label.
        if (BaseCanvas.app.getAppName() != null) {
            if (BaseCanvas.app.getAppName().length() > 1) {
                addItem(extraField);
                extraField.setText(BaseCanvas.app.getAppName());
            }
        }
        nameField.setFocused(true);
    }

    /**
     * Every soft-key press comes here. The theme is already applied live by itemChanged, so this
     * only persists the index (0 to 3) before going back to the parent.
     */
    public void onButtonPressed(ButtonEvent button) {
        BaseCanvas.app.saveTheme((byte) themeChoice.getSelectedIndex());
        returnToScreen();
    }

    /**
     * Makes the parent's displayable current and then refreshes the parent.
     */
    private void returnToScreen() {
        BaseCanvas.app.getDisplay().setCurrent(parent.getDisplayable());
        parent.refresh();
    }

    public void onEvent(int i, Object value) {
    }

    /**
     * on item change
     *
     * @param item Painter
     */
    public void itemChanged(Painter item) {
        // Items are told apart by reference: languageChoice takes the locale branch, and every
        // other changed item takes the theme branch.
        if (item == languageChoice) {
            try {
                if (AppSettings.debugEnabled) {
                    System.out.println("(lng)->" + languageChoice.getSelectedText());
                }
                // Example: selecting Lithuanian sets code lt with id 6. English, or any text that
                // matches none of the four prefixes, falls back to en with id 0.
                if (languageChoice.getSelectedText().startsWith("Russian")) {
                    BaseCanvas.app.setLocale(new LanguageResources("ru", "Russian", (byte) 2));
                } else if (languageChoice.getSelectedText().startsWith("Latvian")) {
                    BaseCanvas.app.setLocale(new LanguageResources("lv", "Latvian", (byte) 3));
                } else if (languageChoice.getSelectedText().startsWith("Lithuanian")) {
                    BaseCanvas.app.setLocale(new LanguageResources("lt", "Lithuanian", (byte) 6));
                } else if (languageChoice.getSelectedText().startsWith("Bulgarian")) {
                    BaseCanvas.app.setLocale(new LanguageResources("bg", "Bulgarian", (byte) 5));
                } else {
                    BaseCanvas.app.setLocale(new LanguageResources("en", "English", (byte) 0));
                }

                // The new locale's resources must be loaded before BaseCanvas.initialize and
                // initItems read strings from it.
                BaseCanvas.app.getLocale().loadResources();
                BaseCanvas.app.getLocale().loadUserAgent(); // the event log's text
                if (AppSettings.debugEnabled) {
                    System.out.println("(lng)->" + BaseCanvas.app.getLocale().getLanguageName());
                }
                // Must run before initItems, which reads its labels from
                // BaseCanvas.language.
                BaseCanvas.initialize();
                initItems(); // init after language is set
                repaint();
            }
            catch (Exception ex) {
                // A failure while loading or reinitializing is only printed. setLocale has already
                // run by then, so the locale can be switched while the labels still show the old
                // strings.
                System.out.println("LoadResources().Exception->");
                ex.printStackTrace();
            }
        } else {
            // refresh theme
            if (themeChoice.getSelectedIndex() == 1) {
                // Indexes 1 to 3 map to the theme id of the same number; index 0 or any other
                // value uses theme 0.
                BaseCanvas.applyTheme(Theme.forId((byte) 1));
            } else if (themeChoice.getSelectedIndex() == 2) {
                BaseCanvas.applyTheme(Theme.forId((byte) 2));
            } else if (themeChoice.getSelectedIndex() == 3) {
                BaseCanvas.applyTheme(Theme.forId((byte) 3));
            } else {
                BaseCanvas.applyTheme(Theme.forId((byte) 0));
            }
        }
    }
}

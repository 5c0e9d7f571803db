package com.zalrebex.zangi;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.items.ContactData;

/**
 * The screen that creates or edits a contact. The contact data to start from is handed over in
 * ContactAvatarHelper.currentItem; the contact being edited, if any, in ContactAvatarHelper.contact.
 */
public class AddContact extends AbstractZangiActivity {

    private EditText firstName;
    private EditText lastName;
    private EditText number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ContactData data = ContactAvatarHelper.INSTANCE.getCurrentItem();
        final ZangiContact edited = ContactAvatarHelper.INSTANCE.getContact();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        firstName = new EditText(this);
        lastName = new EditText(this);
        number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        firstName.setHint(R.string.first_name);
        lastName.setHint(R.string.last_name);
        number.setHint(R.string.registration_number_hint);
        if (data != null) {
            firstName.setText(data.getFirstName() != null ? data.getFirstName() : data.getDisplayName());
            lastName.setText(data.getLastName());
            if (data.getNumbers() != null && !data.getNumbers().isEmpty()) {
                number.setText(data.getNumbers().get(0));
            }
        }
        Button save = new Button(this);
        save.setText(R.string.ok);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(data, edited);
            }
        });
        layout.addView(firstName);
        layout.addView(lastName);
        layout.addView(number);
        layout.addView(save);
        setContentView(layout);
    }

    /**
     * Stores the contact with the names typed and tells the contact screen to show it. A new
     * contact gets the numbers handed over with it, or else the number typed, and what its avatar
     * is read by (ContactAvatarHelper): an ext id and its picture's number.
     */
    private void save(ContactData data, ZangiContact edited) {
        ZangiContact contact = edited != null ? edited : new ZangiContact();
        contact.setFirstName(firstName.getText().toString().trim());
        contact.setLastName(lastName.getText().toString().trim());
        contact.setName((contact.getFirstName() + " " + contact.getLastName()).trim());
        String typed = number.getText().toString().trim();
        if (edited == null && data != null && data.getZangiNumbers() != null && !data.getZangiNumbers().isEmpty()) {
            contact.getNumbers().addAll(data.getZangiNumbers());
        } else if (edited == null && !typed.isEmpty()) {
            ZangiNumber zangiNumber = new ZangiNumber();
            zangiNumber.setNumber(typed);
            zangiNumber.setFullNumber(typed);
            contact.getNumbers().add(zangiNumber);
        }
        if (edited == null) {
            // A contact made here has no phone contact: its stored id stands for one. Its profile
            // picture is kept under its first number, in canonical form.
            if (!contact.getNumbers().isEmpty()) {
                contact.setPpUriSuffix(PhoneNumberUtils.normalizeNumber(contact.getNumbers().get(0).getFullNumber()));
            }
            getEngine().getContactService().updateContact(contact, false);
            contact.setExtId(contact.getId());
        }
        getEngine().getContactService().updateContact(contact, true);
        ContactAvatarHelper.INSTANCE.setContact(contact);
        ContactAvatarHelper.INSTANCE.setShowing(true);
        finish();
    }
}

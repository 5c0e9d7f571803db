package com.zalrebex.zangi.core.model.contact;

import com.zalrebex.zangi.core.helpers.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact: its ids, names, numbers and the profile folder its picture is kept under.
 */
public class ZangiContact implements MessageItem {

    private Long id;
    private Long extId;
    private String name;
    private String firstName;
    private String lastName;
    private String displayNumber;
    private String ppUriSuffix;
    private boolean zangi;
    private List<ZangiNumber> numbers = new ArrayList<>();

    public ZangiContact() {
    }

    /** The id of the stored contact row. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The id of the phone's contact. */
    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        this.extId = extId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    /** The number whose profile folder holds the contact's picture. */
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    /** The contact's name: its name, else first and last name, else "" (never a number). */
    public String getDisplayNameWithoutNumber() {
        if (name != null && !name.isEmpty()) {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        if (firstName != null) {
            sb.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(lastName.trim());
        }
        return sb.toString();
    }

    /** The contact's name, or its display number, or its first number when it has no name. */
    public String getDisplayName() {
        String displayName = getDisplayNameWithoutNumber();
        if (!displayName.isEmpty()) {
            return displayName;
        }
        if (displayNumber != null && !displayNumber.isEmpty()) {
            return displayNumber;
        }
        if (numbers != null && !numbers.isEmpty() && numbers.get(0) != null && numbers.get(0).getNumber() != null) {
            return numbers.get(0).getNumber();
        }
        return "";
    }

    /** The contact's zangi numbers, in order; empty when it has none. */
    public List<ZangiNumber> getOnlyZangiNumbersList() {
        List<ZangiNumber> result = new ArrayList<>();
        if (numbers != null) {
            for (ZangiNumber zangiNumber : numbers) {
                if (zangiNumber != null && zangiNumber.isZangi()) {
                    result.add(zangiNumber);
                }
            }
        }
        return result;
    }

    /** True when any of the contact's numbers is a favorite. */
    public boolean isFavorite() {
        if (numbers != null) {
            for (ZangiNumber zangiNumber : numbers) {
                if (zangiNumber != null && zangiNumber.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when some number of the contact is not a favorite yet. */
    public boolean isAnyNotFavoriteNumber() {
        if (numbers != null) {
            for (ZangiNumber zangiNumber : numbers) {
                if (zangiNumber != null && !zangiNumber.isFavorite()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The number a call to this contact goes to: its first zangi number, else its first number. */
    public String getCallNumber() {
        List<ZangiNumber> zangiNumbers = getOnlyZangiNumbersList();
        if (!zangiNumbers.isEmpty()) {
            return zangiNumbers.get(0).getNumber();
        }
        if (numbers != null && !numbers.isEmpty() && numbers.get(0) != null) {
            return numbers.get(0).getNumber();
        }
        return displayNumber;
    }

    @Override
    public Type getType() {
        return Type.ZANGI_CONTACT;
    }
}

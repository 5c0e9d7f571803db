/*
 * Holds a contact's fields as set by a constructor, with only the number list replaceable
 * afterwards. Lists are stored as the given references, not copied, so later changes by the caller
 * show through the getters.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a contact being added or edited: names, numbers and the ids of an existing
 * contact.
 */
public class ContactData {

    private String displayName;
    private String firstName;
    private String lastName;
    /**
     * An empty list, so the no-argument instance returns empty lists; the constructors replace it
     * with whatever is passed, null included.
     */
    private List<String> numbers = new ArrayList<>();
    private Long extId;
    private Long id;
    /**
     * The six-argument constructor leaves this empty list; only the seven-argument one sets it.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();

    public ContactData() {
    }

    public ContactData(String displayName, String firstName, String lastName, List<String> numbers, Long extId, Long id) {
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.numbers = numbers;
        this.extId = extId;
        this.id = id;
    }

    public ContactData(String displayName, String firstName, String lastName, List<String> numbers, Long extId, Long id, List<ZangiNumber> zangiNumbers) {
        // Sets the six shared fields through the other constructor, then the zangi numbers.
        this(displayName, firstName, lastName, numbers, extId, id);
        this.zangiNumbers = zangiNumbers;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public List<String> getNumbers() {
        return numbers;
    }

    /**
     * Replaces the reference; the list passed in is kept as it is.
     */
    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public Long getExtId() {
        return extId;
    }

    public Long getId() {
        return id;
    }

    public List<ZangiNumber> getZangiNumbers() {
        return zangiNumbers;
    }
}

package com.zalrebex.zangi.data;

/**
 * The screen navigator under the name that NotificationEngine hands out.
 */
public interface ContactRepository extends com.zalrebex.zangi.services.ContactRepository {
}

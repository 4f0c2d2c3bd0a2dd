/*
 * Builds the two request URLs that the market data layer fetches: a store details page and a
 * search query against the API.
 */
package in.bravebex.market.data;

import android.net.Uri;
import android.text.TextUtils;

import in.bravebex.common.utils.Constants;

import java.util.Locale;

public class MarketConstants {

    /**
     * Adds hl only for a non-empty locale: package com.example.app with locale de gives
     * <store>/store/apps/details?id=com.example.app&hl=de. The package name is inserted unencoded.
     */
    public static String buildDetailsUrl(final String packageName, final String locale){
        return TextUtils.isEmpty(locale) ? String.format(
                Locale.ENGLISH,
                "%s/store/apps/details?id=%s",
                Constants.getStoreUrl(), packageName) : String.format(
                Locale.ENGLISH,
                "%s/store/apps/details?id=%s&hl=%s",
                Constants.getStoreUrl(), packageName, locale);
    }

    /**
     * Each text filter is appended only when non-empty, and Uri.Builder encodes the values. page
     * is zero-based here and sent one-based, so page 0 with limit 500 adds page=1&per_page=500. A
     * negative page, or a limit of zero or less, leaves that parameter out.
     */
    public static String buildSearchUrl(final String sortField, final String includeFields, final String filter, final String query, final int page, final int limit){
        final Uri.Builder uriBuilder = Uri.parse(Constants.getApiUrl()).buildUpon().appendPath("googleplay");

        if(!TextUtils.isEmpty(includeFields)) uriBuilder.appendQueryParameter("fields", includeFields);
        if(!TextUtils.isEmpty(sortField)) uriBuilder.appendQueryParameter("sort", sortField);
        if(!TextUtils.isEmpty(filter)) uriBuilder.appendQueryParameter("filter", filter);
        if(!TextUtils.isEmpty(query)) uriBuilder.appendQueryParameter("q", query);
        if(page >= 0) uriBuilder.appendQueryParameter("page",  String.valueOf(page + 1));
        if(limit > 0) uriBuilder.appendQueryParameter("per_page",  String.valueOf(limit));
        return uriBuilder.build().toString();
    }
}

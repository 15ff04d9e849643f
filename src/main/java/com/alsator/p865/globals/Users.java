/*
 * Role, metadata and question type codes, plus group-membership checks for users. Group lists are
 * strings joined by MetadataSeparator. isGroupInGroups tests one name against such a list,
 * ignoring case and surrounding spaces. isUserInAnyGroup tests each of a user's groups against a
 * second list. Both memoize their results in one static map that is created by whichever runs
 * first, never cleared, and keyed by the raw arguments.
 */
package com.alsator.p865.globals;

import com.alsator.p865.valueObjects.ContainerUser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Users
{
    //
    // Constants
    //
    // Roles
    public static final int RoleUser = 0;
    public static final int RoleTwitter = 2;
    public static final int RoleTimeline = 3;
    public static final int RoleNotifications = 4;
    public static final int RoleFacebook = 5;
    // Metadata
    public static final int MetadataFirstName = 1;
    public static final int MetadataLastName = 2;
    public static final int MetadataTitle = 3;
    public static final int MetadataSalutation = 4;
    public static final int MetadataMail = 5;
    public static final int MetadataCompany = 6;
    public static final int MetadataJob = 7;
    public static final int MetadataLine1 = 7;
    public static final int MetadataLine2 = 6;
    public static final int MetadataTwitter = 8;
    public static final int MetadataCategories = 9;
    public static final int MetadataContactPhone = 11;
    public static final int MetadataContactMail = 12;
    public static final int MetadataIsMessagesEnabled = 13;
    public static final int MetadataQRCode = 16;
    public static final int MetadataGroups = 50;
    public static final String MetadataSeparator = "###";
    // Questions InputTypeId
    public static final int QuestionInputTypeIdSingle = 1;
    public static final int QuestionInputTypeIdMulti = 2;
    // Questions KeyboardTypeId
    public static final int QuestionKeyboardTypeIdDefault = 1;
    public static final int QuestionKeyboardTypeIdNumbers = 2;
    public static final int QuestionKeyboardTypeIdMail = 3;
    public static final int QuestionKeyboardTypeIdPhone = 4;
    // Questions SelectTypeId
    public static final int QuestionSelectTypeIdSingle = 1;
    public static final int QuestionSelectTypeIdMulti = 2;
    // Questions QuestionTypeId
    public static final int QuestionTypeIdSelect = 1;
    public static final int QuestionTypeIdDateTime = 2;
    public static final int QuestionTypeIdInput = 3;
    public static final int QuestionTypeIdText = 4;
    // Questions DateTypeId
    public static final int QuestionDateTypeIdDate = 1;
    public static final int QuestionDateTypeIdDateTime = 2;
    // Registrations Status
    public static final String RegistrationStatusAttended = "attended";
    // Users Identifier
    public static final String IdentifierConcierge = "concierge";
    public static final String IdentifierChatbot = "d992bf34-ad3a-5879-ddcd-3a5a971ba43f";
    // Groups
    public static final String GroupPress = "press";
    public static final String GroupAllowedToPost = "allowedtopost";
    //Cache keys
    private static final String GroupsCacheKeySingleSeparator = "#-#";
    private static final String GroupsCacheKeyMultiSeparator = "#--#";

    //
    // Variables
    //
    private static Map<String, Boolean> _groupsCache;

    //
    // Methods
    //
    public static boolean isUserInGroup(ContainerUser user, String group)
    {
        // The user's own list from MetadataGroups is the list searched, so this asks whether the
        // given group is among the user's groups.
        return Users.isGroupInGroups(group, user.getValueForMetadata(Users.MetadataGroups));
    }

    public static boolean isUserInAnyGroup(ContainerUser user, String groups)
    {
        if (groups == null)
        {
            return false;
        }

        String allGroups = user.getValueForMetadata(Users.MetadataGroups);
        if (allGroups == null)
        {
            return false;
        }

        if (Users._groupsCache == null)
        {
            Users._groupsCache = new HashMap<String, Boolean>();
        }

        // Create the cache key for multi groups and get the values from the cache
        String cacheKey = String.format(Locale.getDefault(), "%s%s%s", allGroups, GroupsCacheKeyMultiSeparator, groups);
        if (Users._groupsCache.containsKey(cacheKey))
        {
            return Users._groupsCache.get(cacheKey);
        }

        boolean isInGroup = false;
        // Stops at the first of the user's groups found in the wanted list. Example: user list
        // "press###staff" and wanted "allowedtopost###Press": "press" matches, so the result is
        // true. Each element check is itself cached by isGroupInGroups.
        for (String group : allGroups.split(Users.MetadataSeparator))
        {
            if (Users.isGroupInGroups(group, groups))
            {
                isInGroup = true;
                break;
            }
        }

        // Store new values in cache
        Users._groupsCache.put(cacheKey, isInGroup);

        return isInGroup;
    }

    public static boolean isGroupInGroups(String group, String groups)
    {
        if (group == null)
        {
            return false;
        }

        if (groups == null)
        {
            return false;
        }

        if (Users._groupsCache == null)
        {
            Users._groupsCache = new HashMap<String, Boolean>();
        }

        // Create the cache key for single group and get the values from the cache
        String cacheKey = String.format(Locale.getDefault(), "%s%s%s", group, GroupsCacheKeySingleSeparator, groups);
        if (Users._groupsCache.containsKey(cacheKey))
        {
            return Users._groupsCache.get(cacheKey);
        }

        boolean isInGroup = false;

        // Preprocessing
        group = group.trim().toLowerCase();
        groups = groups.trim().toLowerCase();

        // An empty group or list after trimming is never a match, and that false is cached too.
        // Example: group " Press " and list "staff### press" become "press" and "staff### press".
        // Splitting gives "staff" and " press", which trims to "press" and matches.
        if (groups.length() > 0 && group.length() > 0)
        {
            for (String curGroup : groups.split(Users.MetadataSeparator))
            {
                if (curGroup.trim().equals(group))
                {
                    isInGroup = true;
                    break;
                }
            }
        }

        // Store new values in cache
        Users._groupsCache.put(cacheKey, isInGroup);

        return isInGroup;
    }
}

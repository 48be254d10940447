/*
 * Builds the club-role entries shown for a user. parseList maps each JSON element's type string to
 * a RoleType, getItemByRole attaches the matching drawable and string resource IDs, and the prompt
 * count is stored as unreadCount. checkCurrentUserHasRole reads the roles saved under the
 * user_roles preference key and checks them for one role.
 */
package cn.privatra.app.club.model;

import cn.privatra.app.R;
import cn.privatra.app.common.model.ItemUser;
import cn.privatra.app.common.model.JsonParserBase;
import cn.privatra.app.common.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemClubRole extends JsonParserBase {

    public ItemUser.RoleType role;
    public int roleImgRes;
    public int roleTextRes;
    public int unreadCount;

    public static ArrayList<ItemClubRole> parseList(JSONArray roleOb) throws JSONException {
        ArrayList<ItemClubRole> roles = new ArrayList<>();
        for (int i = 0; i < roleOb.length(); i++) {
            JSONObject roleJson = roleOb.getJSONObject(i);
            String roleStr = getString(roleJson, "type");
            ItemUser.RoleType roleType = ItemUser.RoleType.findByValue(roleStr);
            ItemClubRole item = getItemByRole(roleType);
            // This is set after getItemByRole, which returns a new item on every call, so counts
            // never carry over between entries.
            item.unreadCount = getInt(roleJson, "prompt");
            roles.add(item);
        }
        return roles;
    }

    /**
     * Creates a fresh item on each call. Any role not listed, including null, falls back to the
     * User resources through one recursive call, and that fallback item's role field is User
     * rather than the role passed in.
     */
    public static ItemClubRole getItemByRole(ItemUser.RoleType role) {
        ItemClubRole item = new ItemClubRole();
        item.role = role;
        if (role == ItemUser.RoleType.User) {
            item.roleImgRes = R.drawable.ic_home_club_role_user;
            item.roleTextRes = R.string.txt_home_club_role_user;
        } else if (role == ItemUser.RoleType.Coach) {
            item.roleImgRes = R.drawable.ic_home_club_role_coach;
            item.roleTextRes = R.string.txt_home_club_role_coach;
        } else if (role == ItemUser.RoleType.Membership) {
            item.roleImgRes = R.drawable.ic_home_club_role_membership;
            item.roleTextRes = R.string.txt_home_club_role_membership;
        } else if (role == ItemUser.RoleType.Receptionist) {
            item.roleImgRes = R.drawable.ic_home_club_role_receptionist;
            item.roleTextRes = R.string.txt_home_club_role_receptionist;
        } else if (role == ItemUser.RoleType.Director) {
            item.roleImgRes = R.drawable.ic_home_club_role_director;
            item.roleTextRes = R.string.txt_home_club_role_director;
        } else {
            item = getItemByRole(ItemUser.RoleType.User);
        }
        return item;
    }

    public static boolean checkCurrentUserHasRole(ItemUser.RoleType role) {
        // An empty string is passed when nothing is saved under user_roles. The loop returns true
        // on the first match and false if nothing matches.
        List<ItemClubRole> currentRoles = ItemUser.getRoleTypesByString(SPUtils.getInstance().getString("user_roles", ""));
        for (ItemClubRole r: currentRoles) {
            if (r.role == role) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Chat member value made of a user id and a role, buildable from JSON. Equality and hashing cover
 * both fields and tolerate nulls.
 */
package mobi.evvato.voice.model;

import org.json.JSONObject;

public class ChatMember {
  private String userId;
  private String role;

  public ChatMember() {
  }

  public ChatMember(String userId, String role) {
    this.userId = userId;
    this.role = role;
  }

  /**
   * optString yields an empty string rather than null for a missing key, so a JSON-built member
   * never holds null fields.
   */
  public ChatMember(JSONObject jo) {
    role = jo.optString("role");
    userId = jo.optString("userId");
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  @Override
  public boolean equals(Object o) {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    ChatMember chatMember = (ChatMember) o;

    // Both fields must match, and two nulls count as equal.
    if( role != null ? !role.equals( chatMember.role ) : chatMember.role != null ) return false;
    if( userId != null ? !userId.equals( chatMember.userId ) : chatMember.userId != null ) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, combined with the usual 31 multiplier; a null field
    // contributes 0.
    int result = userId != null ? userId.hashCode() : 0;
    result = 31 * result + (role != null ? role.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ChatMember{" +
        "userId='" + userId + '\'' +
        ", role='" + role + '\'' +
        '}';
  }
}

package org.opends.sdk.requests;

/** Stand-in for the OpenDS LDAP SDK: a compare of one attribute value of an entry. */
public class CompareRequest extends Request {

  private final String name;
  private final String attributeDescription;
  private final String assertionValue;

  CompareRequest(String name, String attributeDescription, String assertionValue) {
    this.name = name;
    this.attributeDescription = attributeDescription;
    this.assertionValue = assertionValue;
  }

  public String getName() {
    return name;
  }

  public String getAttributeDescription() {
    return attributeDescription;
  }

  public String getAssertionValue() {
    return assertionValue;
  }
}

/*
 * Plain mutable holder for one entry's title, label, count and URL, with a getter and setter for
 * each; the fields are protected, so subclasses can read and write them directly.
 */
package app.reward;

public class BaseEntry {
  protected String title;
  protected String label;
  protected int count;
  protected String url;

  public String getTitle() {
    return title;
  }

  public String getLabel() {
    return label;
  }

  public int getCount() {
    return count;
  }

  public String getUrl() {
    return url;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}

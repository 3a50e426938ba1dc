/*
 * Builds a window that shows the details of one protein identifier as a styled HTML page. The
 * constructor reads every field from a single ProteinInfo, defines a CSS stylesheet, and then
 * assembles the HTML in a fixed order: a heading, a names and accessions table, an optional
 * structures list, an optional GO-term table, a sequence heading and an optional comments table.
 * Single-valued fields are added only when they are non-null, and list sections only when their
 * collection is non-empty. The finished page sits in a scrollable editor pane in the frame's
 * center, and the frame reports a title made from the identifier and the record id.
 */
package GUI;

import Central.GOTerm;

import java.awt.BorderLayout;
import java.util.Iterator;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

class ProteinInfoFramePanel extends JFrame {

  /**
   * JFrame is Serializable, so a fixed ID keeps the serialized form stable across recompiles.
   */
  private static final long serialVersionUID = -8269363965489069557L;
  /**
   * Set once in the constructor and returned by the getTitle override.
   */
  private String title;

  public ProteinInfoFramePanel(String uniprotID, int x, int y) {
    // All later getters read from this one object; the collection getters are dereferenced with
    // size(), so they must return non-null collections.
    ProteinInfo info = new ProteinInfo(uniprotID);

    JEditorPane htmlPanel = new JEditorPane();
    HTMLEditorKit kit = new HTMLEditorKit();

    try {
      StyleSheet ss = new StyleSheet();
      // The class names defined in these rules (Main, RightAlign, highlight, border_bottom) are
      // the ones the markup below refers to.
      ss.addRule("body {"
          + "\tcolor: black;"
          + "\tbackground-color: #DCECDE;"
          + "\tfont-size: 12pt;"
          + "\tfont-family: Tahoma;"
          + "\tmargin: 0;"
          + "\tpadding: 1em;"
          + "\tmin-width: 40em;"
          + "\ttext-align: justify;"
          + "}");
      ss.addRule("h1 {"
          + "\tfont-size: 18pt;"
          + "\tfont-weight:bold; color: #E77817;"
          + "\tmargin: 15px;"
          + "}");
      ss.addRule("h2 {"
          + "\tfont-size: 15pt;"
          + "\tfont-weight:bold; color: #000000;"
          + "\tmargin: 15px;"
          + "}");
      ss.addRule("h3 {"
          + "\tfont-size: 11pt;"
          + "\tfont-weight:bold; color: #000000;"
          + "\tmargin: 15px;"
          + "}");
      ss.addRule("li {"
          + "\tmargin:0px 15px 0px 0px;"
          + "}");
      ss.addRule("tr.highlight td {"
          + "padding-top: 10px;}");
      ss.addRule("tr.border_bottom td {"
          + "border-bottom:1pt solid black; "
          + "padding-bottom:2px; padding-top:2px;}");
      ss.addRule("p {"
          + "\tfont-size: 10px;"
          + "}");
      ss.addRule("td {"
          + "padding-left:5px; padding-right:5px;}");
      ss.addRule("th {"
          + "padding-left:5px; padding-right:5px;}");
      ss.addRule(".RightAlign {"
          + "text-align: right; padding-right: 5px; font-weight:bold; white-space: nowrap;}");
      ss.addRule(".MainContent {"
          + "\tmargin:15px;"
          + "}");
      ss.addRule(".Main {"
          + "\tmargin-top: 5px; margin-bottom: 5px; margin-left: 10px; padding-left:5px; padding-bottom:5px;"
          + "\tborder: 1px dashed silver;"
          + "\tposition: relative;"
          + "\tleft: 100px;"
          + "\ttop: 80px;"
          + "\tbackground-color: #ffe7ba;"
          + "\twidth: 560px;"
          + "\ttext-align: justify;"
          + "\tfont-size:12px;"
          + "}");

      kit.setStyleSheet(ss);
      htmlPanel.setEditorKit(kit);
    }
    catch (Exception e) {
      // On failure the error is printed and construction goes on, so the page is still built and
      // shown.
      System.out.println("Error:_" + e.getLocalizedMessage());
    }


    // The identifier is upper-cased, so "abc" with record id "X" yields "ABC - X".
    this.title = uniprotID.toUpperCase() + " - " + info.getId();

    StringBuilder html = new StringBuilder("<html><body>");
    html.append("<h1>" + uniprotID.toUpperCase() + " - " + info.getId()
        + "</h1>");

    html.append("<div class=\"Main\">");
    html.append("<h2>Names & Accession numbers</h2>");
    html.append("<table>");
    // Each optional name row appears only when its getter returns non-null; an empty string still
    // produces a row with an empty value cell.
    if (info.getGeneName() != null)
      html.append("<tr><td><p class=\"RightAlign\">Gene Name:</p></td><td><p>"
          + info.getGeneName().replaceAll("\\{.*?\\}", "") + "</p></td></tr>");
    if (info.getRecordNameFull() != null)
      html.append("<tr><td><p class=\"RightAlign\">Record Name (Full):</p></td><td><p>"
          + info.getRecordNameFull() + "</p></td></tr>");
    if (info.getRecordNameShort() != null)
      html.append("<tr><td><p class=\"RightAlign\">Record Name (Short):</p></td><td><p>"
          + info.getRecordNameShort() + "</p></td></tr>");
    if (info.getRecordNameEC() != null)
      html.append("<tr><td><p class=\"RightAlign\">Record Name (EC):</p></td><td><p>"
          + info.getRecordNameEC() + "</p></td></tr>");
    if (info.getAltNameFull() != null)
      html.append("<tr><td><p class=\"RightAlign\">Alternative Name (Full):</p></td><td><p>"
          + info.getAltNameFull() + "</p></td></tr>");
    if (info.getAltNameShort() != null)
      html.append("<tr><td><p class=\"RightAlign\">Alternative Name (Short):</p></td><td><p>"
          + info.getAltNameShort() + "</p></td></tr>");
    if (info.getAltNameEC() != null)
      html.append("<tr><td><p class=\"RightAlign\">Alternative Name (EC):</p></td><td><p>"
          + info.getAltNameEC() + "</p></td></tr>");
    // All accessions share one cell, each in its own paragraph, and valign top keeps the label
    // level with the first one.
    if (info.getAccession().size() > 0) {
      html.append("<tr class='highlight' valign=\"top\"><td><p class=\"RightAlign\">Protein-Accessions:</p></td><td>");
      for (String s : info.getAccession()) {
        html.append("<p>" + s + "</p>");
      }
      html.append("</td></tr>");
    }
    if (info.getKeywords().size() > 0) {
      html.append("<tr class='highlight' ><td><p class=\"RightAlign\">Keywords:</p></td><td><p>");
      // The separator is written only when another keyword follows, so ["A","B","C"] becomes
      // "A;&nbsp;B;&nbsp;C" with no trailing separator.
      for (Iterator<String> it = info.getKeywords().iterator(); it.hasNext();) {
        html.append(it.next().replaceAll("\\{.*?\\}", ""));
        if (it.hasNext())
          html.append(";&nbsp;");
      }
    }
    html.append("</table>");
    html.append("</div>");

    // The structures block is emitted only when at least one entry exists, as one list item per
    // entry.
    if (info.getPdbFiles().size() > 0) {
      html.append("<div class=\"Main\">");
      html.append("<h2>Available Structures</h2>");
      html.append("<UL>");
      for (String pdb : info.getPdbFiles()) {
        html.append("<LI><p>" + pdb + "</p></li>");
      }
      html.append("</UL>");
      html.append("</div>");
    }
    if (info.getGoTerms().size() > 0) {
      html.append("<div class=\"Main\">");
      html.append("<h2>GO-Terms</h2>");
      html.append("<table>");
      html.append("<tr class='highlight' ><th><p style='font-weight:bold;'>GO-Term:</p></th><th><p style='font-weight:bold;'>Type</p></th><th><p style='font-weight:bold;'>Description</p></th>");
      // Each GO term produces one row holding its id, its type as text and its description.
      for (GOTerm go : info.getGoTerms()) {
        html.append("<tr><td><p>" + go.getId() + "</p></td><td><p>"
            + go.getTypeString() + "</p></td><td><p>" + go.getDescription()
            + "</p></td></tr>");
      }
      html.append("</table>");
      html.append("</div>");
    }
    // This section is always emitted and contains only its heading.
    html.append("<div class=\"Main\">");
    html.append("<h2>Sequence & Features</h2>");
    html.append("</div>");
    if (info.getComments().size() > 0) {
      html.append("<div class=\"Main\">");
      html.append("<h2>Comments</h2>");
      html.append("<table>");
      html.append("<tr class='highlight' ><th><p style='font-weight:bold;'>Comment-Type:</p></th><th><p style='font-weight:bold;'>Description</p></th>");
      // Each comment type is looked up again in the map to fill the description cell beside it.
      for (String type : info.getComments().keySet()) {
        html.append("<tr class='border_bottom'><td><p>" + type
            + "</p></td><td><p>" + info.getComments().get(type)
            + "</p></td></tr>");
      }
      html.append("</table>");
      html.append("</div>");
      html.append("</div>");
    }
    html.append("</body></html>");

    // The assembled markup is placed into a new pane with the text/html content type, and that
    // pane is the one wrapped by the scroll pane.
    htmlPanel = new JEditorPane("text/html", html.toString());
    JScrollPane scrollPane = new JScrollPane(htmlPanel);
    // Moving the caret to position 0 makes the scroll pane start at the top of the page instead of
    // wherever loading left it.
    htmlPanel.setCaretPosition(0);
    // Adding to the frame places the scroll pane in the center region of the content pane's
    // default BorderLayout.
    add(scrollPane, BorderLayout.CENTER);

    // The constructor positions the frame but neither sizes nor shows it; the caller does that.
    this.setLocation(x, y);
  }

  /**
   * Returns the stored title field instead of a value set through setTitle, which this class never
   * calls.
   */
  @Override
  public String getTitle() {
    return this.title;
  }
}

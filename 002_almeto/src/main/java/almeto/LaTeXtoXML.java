/*
 * Converts a LaTeX file into an XML file, line by line. The constructor writes the XML prolog and
 * root tag first. loadFile then reads the input through one shared reader and passes each
 * non-comment line to lineAnalyze. lineAnalyze either sends a recognised command to its handler or
 * wraps plain lines in text elements. The list, description and tabular handlers pull their own
 * lines from that same reader up to an \end line, so those lines never reach lineAnalyze. Boolean
 * fields record which sectioning levels and which text block are open, so a new heading closes
 * deeper levels first and \end{document} closes everything before the final tags.
 */
package almeto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LaTeXtoXML {
    
    private final String filePathIn;
    private final String filePathOut;
    
    private Boolean header = true;
    
    private Boolean document = false;
    
    /**
     * Each flag is true between the opening tag its handler writes and the matching closing tag,
     * and tells later headings which levels they must close first.
     */
    private Boolean chapter = false;
    private Boolean section = false;
    private Boolean subsection = false;
    private Boolean subsubsection = false;
    private Boolean paragraph = false;
    private Boolean subparagraph = false;
    
    /**
     * True while a <text> element is open; lineAnalyze closes it as soon as the next command line
     * arrives.
     */
    private Boolean text = false;
    
    /**
     * Shared by loadFile and the environment handlers, which advance it past their body lines; it
     * is open only while loadFile runs.
     */
    private BufferedReader buff;

    /**
     * The whole conversion runs inside the constructor, and the order matters: the prolog must be
     * written before loadFile appends lines after it.
     */
    LaTeXtoXML(String inputpath, String outputpath) throws FileNotFoundException {
        this.filePathIn = inputpath;
        this.filePathOut = outputpath;
        createLaTeXML();
        loadFile();
    }
    
    public final void createLaTeXML() {
        try {
            File f = new File(filePathOut);
            // createNewFile returns true only when the file did not exist; an existing file gets
            // no prolog, and later writes are appended to its current content.
            if (f.createNewFile()) {
                Writer fw = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
                fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); fw.write("\n");
                fw.write("<latex>"); fw.write("\n");
                fw.close();
            }
        } 
        catch (IOException exception) {
            // The failure is printed, not rethrown, so loadFile still runs afterwards.
            System.out.println("Erreur lors de la lecture bla : " + exception.getMessage());
        }
        
    }
    
    public void writeXML(String text) {
        File f = new File(filePathOut);
        try {
            // Opened in append mode for each call and closed again, so no writer is held between
            // calls; each string is followed by a newline.
            Writer fw = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
            fw.write(text); fw.write("\n");
            fw.close();
        } 
        catch (IOException exception) {
            System.out.println("Erreur lors de la lecture : " + exception.getMessage());
        }
        
    }
    
    /**
     * Writes an empty element, e.g. "maketitle" gives <maketitle/>; the same string is also
     * returned.
     */
    String balise0(String balise) {
        String result =  "<" + balise + "/>" ;
        writeXML(result);
        return result;
    }
    
    String balise1(String balise) {
        String result =  "<" + balise + ">"  ;
        writeXML(result) ;
        return result ;
    }
    
    /**
     * Example: balise2("author", "A & B") writes <author><param>A &amp; B</param></author>.
     */
    String balise2(String balise, String param) {
        String result = "<" + balise + ">" + 
                            "<param>" + escape(param) + "</param>" +
                        "</" + balise + ">";
        writeXML(result);
        return result;
    }
    
    /**
     * Example: option "width=5cm" and param "fig.png" with name includegraphics give
     * <includegraphics><option>width=5cm</option><param>fig.png</param></includegraphics>.
     */
    String balise3(String balise, String option, String param) {
        String result = "<" + balise + ">" + 
                            "<option>" + option + "</option>" +
                            "<param>" + param + "</param>" +
                        "</" + balise + ">";
        writeXML(result);
        return result;
    }
    
    String balise_end(String balise) {
            String result = "</" + balise + ">";
            writeXML(result);
            return result;
    }
    
    void date(String balise, String option, String param) {
        // A \today parameter is replaced by the current Date's toString text; any other parameter
        // is written as given.
        if (param.equals("\\today")) {
            balise2(balise, new Date().toString());
        }
        else balise2(balise, param);
    }
    
    void author(String balise, String option, String param) {
        balise2(balise, param);
    }
    
    /**
     * Writes directly without touching any state; the heading handlers use it for their heading
     * text too.
     */
    void title(String title) {
        writeXML("<title>" + escape(title) + "</title>");
    }
    
    void maketitle() {
        balise0("maketitle");
    }
    
    void tableofcontents() {
        balise0("tableofcontents");
    }
    
    void listoffigures() {
        balise0("listoffigures");
    }
    
    /**
     * Only the closing branch writes </latex>, so the root element is closed only when
     * \end{document} is reached.
     */
    void document(Boolean begin){
        if (begin){
            header = false;
            document = true;
            balise1("document");
        }
        else {
            // Levels are closed deepest first so that the closing tags nest correctly inside the
            // document element.
            if (subparagraph) {
                subparagraph(false, "");
            }
            if (paragraph) {
                paragraph(false, "");
            }
            if (subsubsection) {
                subsubsection(false, "");
            }
            if (subsection) {
                subsection(false, "");
            }
            if (section) {
                section(false, "");
            }
            if (chapter) {
                chapter(false, "");
            }
            document = false;
            balise_end("document");
            balise_end("latex");
        }
    }
    
    /**
     * Reads further lines from the shared reader up to the first line containing \end. Those lines
     * never reach lineAnalyze. Any \end counts, so an inner environment's \end ends this one, and
     * so does the end of the file.
     */
    void itemize_enumerate(String env) throws IOException {
        balise1(env);
        Boolean item = false;
        String line;
        while(!match_end(line = buff.readLine())){
            // An empty result is the signal that the line is not an item.
            String match_item = match_item(line);
            // A line that is not an item is copied into the current item.
            if (match_item.isEmpty()) writeXML(escape(line));
            else {
                // The previous item is closed before the next one opens; text lines that come
                // before the first item are written straight into the environment element.
                if (item) balise_end("item");
                else item = true;
                balise1("item"); writeXML(escape(match_item));
            }
        }
        if (item) balise_end("item");
        balise_end(env);
    }
    
    void itemize() throws IOException {
        itemize_enumerate("itemize");
            
    }
    
    void enumerate() throws IOException {
        itemize_enumerate("enumerate");
    }
    
    /**
     * Works like itemize_enumerate with the same \end rule, but the item text is the bracketed
     * label, a space, then the rest of the line.
     */
    void description() throws IOException {
        balise1("description");
        Boolean item = false;
        String line;
        while(!match_end(line = buff.readLine())){
            String match_item = match_item_description(line);
            if (match_item.isEmpty()) writeXML(escape(line));
            else {
                if (item) balise_end("item");
                else item = true;
                balise1("item"); writeXML(escape(match_item));
            }
        }
        if (item) balise_end("item");
        balise_end("description");
    }
    
    
    
    /**
     * Each row opens <tr> and <td> before its first line, and match_tabular turns the cell and row
     * separators into tags. A converted line that contains </tr> ends the row, so the next line
     * opens a new one. Example: "a & b \\" becomes "a </td> <td> b </td> </tr>".
     */
    void tabular() throws IOException {
        balise1("tabular");
        Boolean row = false;
        String line;
        while(!match_end(line = buff.readLine()))
        {
            if (!row)
            {
                row = true;
                balise1("tr");
                balise1("td");
            }
            String new_line = match_tabular(line);
            if (new_line.contains("</tr>"))
            {
                row = false;
            }
            writeXML(new_line);
        }
        // A row still open at \end, such as a last row without \\, is closed here.
        if (row) {
            balise_end("td");
            balise_end("tr");
        }
        balise_end("tabular");
    }
    
    void includegraphics(String balise, String option, String param) {
        balise3(balise, option, param);
    }
    
    /**
     * The closing branch closes only the chapter itself; callers such as document(false) close the
     * deeper levels first.
     */
    void chapter(Boolean begin, String title){
        if (begin){
            // Starting a chapter closes all open deeper levels first, then the old chapter if one
            // is open, then opens the new one. The lower levels below follow the same rule for
            // their own depth.
            if (subparagraph) {
                subparagraph(false, "");
            }
            if (paragraph) {
                paragraph(false, "");
            }
            if (subsubsection) {
                subsubsection(false, "");
            }
            if (subsection) {
                subsection(false, "");
            }
            if (section) {
                section(false, "");
            }
            // A chapter that is already open is closed and a new one opened at once; the flag
            // stays true.
            if (chapter) {
                balise_end("chapter");
                balise1("chapter");
                title(title);
            }
            else {
                chapter = true;
                balise1("chapter");
                title(title);
            }
        }
        else {
            balise_end("chapter");
            chapter = false;
        }
        
    }
    
    /**
     * Same rules as chapter one level down; the chapter flag is not touched, so a section nests
     * inside any open chapter.
     */
    void section(Boolean begin, String title) {
        if (begin) {
            if (subparagraph) {
                subparagraph(false, "");
            }
            if (paragraph) {
                paragraph(false, "");
            }
            if (subsubsection) {
                subsubsection(false, "");
            }
            if (subsection) {
                subsection(false, "");
            }
            if (section) {
                balise_end("section");
                balise1("section");
                title(title);
            }
            else {
                section = true;
                balise1("section");
                title(title);
            }
        }
        else {
            balise_end("section");
            section = false;
        }
    }
    
    /**
     * Closes subsubsection, paragraph and subparagraph if open, then opens the subsection, reusing
     * an open one the same way chapter does.
     */
    void subsection(Boolean begin, String title) {
        if (begin){
            if (subparagraph) {
                subparagraph(false, "");
            }
            if (paragraph) {
                paragraph(false, "");
            }
            if (subsubsection) {
                subsubsection(false, "");
            }
            if (subsection) {
                balise_end("subsection");
                balise1("subsection");
                title(title);
            }
            else {
                subsection = true;
                balise1("subsection");
                title(title);
            }
        }
        else {
            balise_end("subsection");
            subsection = false;
        }
    }
    
    /**
     * Closes paragraph and subparagraph if open before opening, with the same reopen rule as the
     * higher levels.
     */
    void subsubsection(Boolean begin, String title) {
        if (begin) {
            if (subparagraph) {
                subparagraph(false, "");
            }
            if (paragraph) {
                paragraph(false, "");
            }
            if (subsubsection) {
                balise_end("subsubsection");
                balise1("subsubsection");
                title(title);
            }
            else {
                subsubsection = true;
                balise1("subsubsection");
                title(title);
            }
        }
        else 
        {
            balise_end("subsubsection");
            subsubsection = false;
        }
    }
    
    /**
     * Only a subparagraph sits below a paragraph, so that is the only level closed first.
     */
    void paragraph(Boolean begin, String title) {
        if (begin) {
            if (subparagraph) {
                subparagraph(false, "");
            }
            if (paragraph) {
                balise_end("paragraph");
                balise1("paragraph");
                title(title);
            }
            else {
                paragraph = true;
                balise1("paragraph");
                title(title);
            }
        }
        else {
            balise_end("paragraph");
            paragraph = false;
        }
    }
    
    /**
     * The deepest level, so nothing is closed before it except an already open subparagraph.
     */
    void subparagraph(Boolean begin, String title) {
        if (begin) {
            if (subparagraph) {
                balise_end("subparagraph");
                balise1("subparagraph");
                title(title);
            }
            else {
                subparagraph = true;
                balise1("subparagraph");
                title(title);
            }
        }
        else {
            balise_end("subparagraph");
            subparagraph = false;
        }
    }
    

    
    /**
     * Environments other than these five write nothing here, and their body lines then go through
     * lineAnalyze like ordinary lines.
     */
    void begin(String param) throws IOException {
        if (param.equals("document")) document(true);
        if (param.equals("itemize")) itemize();
        if (param.equals("enumerate")) enumerate();
        if (param.equals("description")) description();
        if (param.equals("tabular")) tabular();
    }
    
    /**
     * Only document is handled; \end lines of environments with no handler write nothing.
     */
    void end(String param) throws IOException {
        if (param.equals("document")) document(false);
    }
    
    Boolean match_end(String line) {
        // Matches \end anywhere in the line, whatever environment name follows. The end of the
        // file (a null line) also ends the environment.
        if (line == null) return true;
        Pattern p = Pattern.compile("\\\\end");
        Matcher m = p.matcher(line);
        return m.find();        
    }
    
    /**
     * Group 1 is the text after "\item " up to the first character outside the class, e.g. "\item
     * Apples" gives "Apples"; a line without a match gives "".
     */
    String match_item(String line) {
        Pattern p = Pattern.compile("\\\\item ([\\a-zA-Z\"+ :-_()êâïëäôéèàç0-9.]+)");
        Matcher m = p.matcher(line);
        String new_line = "";
        if(m.find()) 
        {
            new_line = m.group(1);
        }
        return new_line;
    }
    
    /**
     * Example: "\item[Key] Some value" gives "Key Some value"; a line without a match gives "".
     */
    String match_item_description(String line) {
        Pattern p = Pattern.compile("\\\\item\\[([a-zA-Z0-9-: =.]*)\\] ([\\a-zA-Z\"+ :-_()êâïëäôéèàç0-9.]+)");
        Matcher m = p.matcher(line);
        String new_line = "";
        if(m.find()) 
        {
            new_line = m.group(1) + " " + m.group(2);
        }
        return new_line;
    }
    
    String match_tabular(String line) {
        // Row ends are replaced before ampersands, and \hline markers are dropped.
        String new_line = line.replace("\\\\", "</td> </tr>");
        new_line = new_line.replace("&", "</td> <td>");
        new_line = new_line.replace("\\hline", "");
        return new_line;
    }
    
    String text(String line){
        String new_line;
        // Only a line ending in a backslash is changed, and then every backslash in it is removed,
        // e.g. "Hello\\" becomes "Hello".
        if (line.endsWith("\\")){
            new_line = line.replace("\\", "");
        }
        else new_line = line;
        return escape(new_line);
    }
    
    String escape(String text) {
        // & and < are markup in XML, so text carrying them is written with entities.
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }
    
    // Groups: 1 = command name, 2 = optional [option], 3 = {parameter}
    Matcher match_balise(String line) {
        // find() accepts a backslash and lowercase letters anywhere in the line, and the brackets
        // and braces are optional, so "\maketitle" matches with groups 2 and 3 empty.
        Pattern p = Pattern.compile("\\\\([a-z]+)\\[?([a-zA-Z0-9=. ]*)\\]?\\{?([ \\a-z\"+-A-Zéèàç0-9?!.]*)\\}?");
        return p.matcher(line);
    }
    
    /**
     * Any command match closes an open text block first. A command with neither option nor
     * parameter is written as an empty element. Named commands go to their handlers, and other
     * commands that carry arguments write nothing more.
     */
    void lineAnalyze(String line) throws IOException{
       Matcher m = match_balise(line);
        if(m.find()) 
        {
            String balise = m.group(1);
            String option = m.group(2);
            String param = m.group(3);
            if (text) {
                writeXML("</text>");
                text = false;
            }
            if ((!balise.isEmpty()) & (option.isEmpty()) & (param.isEmpty())){
                balise0(balise);
            }
            if (balise.equals("author")) author(balise, option, param);
            if (balise.equals("title")) title(param);
            if (balise.equals("date")) date(balise, option, param);
            if (balise.equals("includegraphics")) includegraphics(balise, option, param);
            if (balise.equals("chapter")) chapter(true, param);
            if (balise.equals("section")) section(true, param);
            if (balise.equals("subsection")) subsection(true, param);
            if (balise.equals("subsubsection")) subsubsection(true, param);
            if (balise.equals("paragraph")) paragraph(true, param);
            if (balise.equals("subparagraph")) subparagraph(true, param);
            if (balise.equals("begin")) begin(param);
            if (balise.equals("end")) end(param);
            
        }       
        else if (!line.isEmpty()) {
            if (text) writeXML(text(line));
            else {
                writeXML("<text>");
                writeXML(text(line));
                text = true;
            }
        }
    }
    
    /**
     * Only lines that start with % are skipped as comments. The finally block closes the reader
     * even when a handler throws, and I/O errors, including a missing input file, are printed by
     * the outer handler.
     */
    public final void loadFile() throws FileNotFoundException {
        try {
            buff = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filePathIn), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = buff.readLine()) != null ) if (!line.startsWith("%")) lineAnalyze(line);
            }
            finally {
                buff.close();
            }
        }
        catch (IOException ioe) {
            System.out.println("Erreur ici --" + ioe.toString());
        }
    }
}

/*
 * Converts a LaTeX source into a simple XML file, one input line at a time. The constructor writes
 * the XML prolog and the opening latex element, then reads the input. Each line goes to
 * lineAnalyze, which either sends the first backslash command to a method that writes tags, or
 * wraps plain text in a text element. Boolean fields record which sectioning levels and text block
 * are open, so starting a level closes the lower ones and \end{document} closes whatever is still
 * open. List and table environments read further lines from the same reader up to a line holding
 * \end.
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
    /**
     * Starts true and is cleared when \begin{document} is seen.
     */
    private Boolean header = true;
    private Boolean document = false;
    /**
     * Each level flag is true while its XML element is open. The begin and close branches of the
     * matching method keep the flag in step with the tags written.
     */
    private Boolean chapter = false;
    private Boolean section = false;
    private Boolean subsection = false;
    private Boolean subsubsection = false;
    private Boolean paragraph = false;
    private Boolean subparagraph = false;
    /**
     * True while a text element is open. lineAnalyze closes it before handling any command line.
     */
    private Boolean text = false;

    LaTeXtoXML(String inputpath, String outputpath) throws FileNotFoundException {

        this.filePathIn = inputpath;
        this.filePathOut = outputpath;
        // This must come before loadFile, because every later write appends to the file created
        // here.
        createLaTeXML();
        loadFile();
    }

    public final void createLaTeXML(){
        try {
            File f = new File(this.filePathOut);
            // createNewFile returns false when the file already exists. Then no prolog is written,
            // and the later appends go after whatever the file already holds.
            if(f.createNewFile()){
                System.out.println("file created");
                Writer fw = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
                fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                fw.write("\n");
                fw.write("<latex>");
                System.out.println("<latex>");
                fw.write("\n");
                fw.close();
            } else{
                System.out.println("file not created");
            }
        } catch (IOException exception) {
            System.out.println("Erreur lors de la lecture bla : " + exception.getMessage());
        }
    }



    

    public void writeXML(String text){
        File f = new File(this.filePathOut);

        try {
            // The file is opened in append mode and closed on every call, so each call adds
            // exactly one line, its text followed by a newline, to the end of the output.
            Writer fw = new OutputStreamWriter(new FileOutputStream(f,true), StandardCharsets.UTF_8);
            fw.write(text);
            System.out.println(text);
            fw.write("\n");
            fw.close();
        } catch (IOException exception) {
            System.out.println("Erreur lors de la lecture : " + exception.getMessage());
        }
    }

    /* ------------------------ BALISE ------------------------ */

    String balise0(String balise){
        // For example, balise0("maketitle") writes <maketitle/>.
        String result = "<"+balise+"/>";
        System.out.println(result);
        writeXML(result);
        return result;
    }
    String balise1(String balise){
        String result = "<"+balise+">";
        System.out.println(result);
        writeXML(result);
        return result;
    }
    String balise2(String balise, String param){
        // The param is escaped, so balise2("author", "A & B") gives <author><param>A &amp;
        // B</param></author>.
        String result = "<"+balise+">"+"<param>"+escape(param)+"</param>"+"</"+balise+">";
        System.out.println(result);
        writeXML(result);
        return result;
    }
    String balise3(String balise, String option, String param){
        // The option and param go into the output unchanged, without passing through escape.
        String result = "<"+balise+">"+"<option>"+option+"</option>"+"<param>"+param+"</param>"+"</"+balise+">";
        System.out.println(result);
        writeXML(result);
        return result;
    }
    String balise_end(String balise){
        String result = "</"+balise+">";
        System.out.println(result);
        writeXML(result);
        return result;
    }

    /* ------------------------ UTILITIES ------------------------ */

    String escape(String text){
        // & and < are markup in XML, so text carrying them is written with entities.
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    void date(String balise, String option, String param){
        // The literal \today is replaced by the current Date.toString(); any other text is written
        // as given. The option is not used.
        if (param.equals("\\today")){
            balise2(balise,new Date().toString());
        } else {
            balise2(balise,param);
        }
    }

    void author(String balise, String option, String param) {
        // The option is not used, and the author text goes in the param child element.
        balise2(balise, param);
    }

    void title(String title) {
        title = escape(title);
        // The title is written bare as <title>…</title> with no param child. Both \title and every
        // sectioning method use this.
        System.out.println("<title>"+title+"</title>");
        writeXML("<title>"+title+"</title>");
    }

    void maketitle() {
        balise0("maketitle");
    }

    void tableofcontents() {
        balise0("tableofcontents");
    }

    /* ------------------------ ENVIRONNEMENTS ------------------------ */

    void document(Boolean begin){
        if (begin){
            // Opening the document only writes the tag. Nothing is closed here.
            this.header = false;
            this.document = true;
            balise1("document");
        } else {
            if (this.subparagraph){
                subparagraph(false, "");
            }
            if (this.paragraph){
                paragraph(false, "");
            }
            if (this.subsubsection){
                subsubsection(false, "");
            }
            if (this.subsection){
                subsection(false, "");
            }
            if (this.section){
                section(false, "");
            }
            if (this.chapter){
                chapter(false, "");
            }
            this.document = false;
            balise_end("document");
            balise_end("latex");
        }
    }

    /**
     * Reads further lines from the same reader that loadFile uses, so lines inside the list never
     * reach lineAnalyze, and the line holding \end is consumed here too.
     */
    void itemize(BufferedReader buff) throws IOException{
        balise1("itemize");
        String line;
        Boolean item = false;
        while(!match_end((line = buff.readLine()))){
            String match_item = match_item(line);
            if (!match_item.isEmpty()){
                // A new item closes the previous one, if any. For "\item a", "more", "\item b",
                // "\end{itemize}" the output is <itemize>, <item>, a, more, </item>, <item>, b,
                // </item>, </itemize>, each on its own line.
                if (item){
                    balise_end("item");
                } else {
                    item = true;
                }
                balise1("item");
                writeXML(escape(match_item));
            } else {
                // Lines that do not start a new item are written escaped, inside the current item
                // or before the first one.
                writeXML(escape(line));
            }
        }
        if (item){
            balise_end("item");
        }
        balise_end("itemize");
    }

    void enumerate(BufferedReader buff) throws IOException{
        balise1("enumerate");
        // Lines up to the closing \end are read and dropped, so the element is written empty.
        while(!match_end(buff.readLine())){
            System.out.println("passer la ligne");
        }
        balise_end("enumerate");
    }

    void description(BufferedReader buff) throws IOException{
        balise1("description");
        // Lines up to the closing \end are read and dropped, so the element is written empty.
        while(!match_end(buff.readLine())){
            System.out.println("passer la ligne");
        }
        balise_end("description");
    }

    void tabular(BufferedReader buff) throws IOException{
        balise1("tabular");
        // Lines up to the closing \end are read and dropped, so the element is written empty.
        while(!match_end(buff.readLine())){
            System.out.println("passer la ligne");
        }
        balise_end("tabular");
    }

    /* ------------------------ FRAMEWORK ------------------------ */
    void includegraphics(String balise, String option, String param){
        // For \includegraphics[width=5cm]{fig.png} this writes
        // <includegraphics><option>width=5cm</option><param>fig.png</param></includegraphics>.
        balise3(balise,option,param);
    }

    void chapter(Boolean begin, String title){
        if (begin){
            // A new chapter first closes the lower levels that are open. A chapter already open is
            // then closed and reopened, and the flag stays true.
            if (this.subparagraph){
                subparagraph(false, "");
            }
            if (this.paragraph){
                paragraph(false, "");
            }
            if (this.subsubsection){
                subsubsection(false, "");
            }
            if (this.subsection){
                subsection(false, "");
            }
            if (this.section){
                section(false, "");
            }
            if(chapter){
                balise_end("chapter");
                balise1("chapter");
                title(title);
            }else {
                this.chapter = true;
                balise1("chapter");
                title(title);
            }
        } else {
            // Closing writes only the chapter tag. Callers close the lower levels first.
            balise_end("chapter");
            this.chapter = false;
        }
    }

    void section(Boolean begin, String title){
        // Lower levels are closed innermost first. With a subsection and a paragraph open,
        // \section{B} writes </paragraph></subsection></section><section><title>B</title>. The
        // enclosing chapter is left open.
        if (begin){
            if (this.subparagraph){
                subparagraph(false, "");
            }
            if (this.paragraph){
                paragraph(false, "");
            }
            if (this.subsubsection){
                subsubsection(false, "");
            }
            if (this.subsection){
                subsection(false, "");
            }
            if(section){
                balise_end("section");
                balise1("section");
                title(title);
            }else {
                this.section = true;
                balise1("section");
                title(title);
            }
        } else {
            balise_end("section");
            this.section = false;
        }
    }

    void subsection(Boolean begin, String title){
        // Lower levels are closed innermost first, as in section. Any enclosing section stays
        // open.
        if (begin){
            if (this.subparagraph){
                subparagraph(false, "");
            }
            if (this.paragraph){
                paragraph(false, "");
            }
            if (this.subsubsection){
                subsubsection(false, "");
            }
            if(this.subsection){
                balise_end("subsection");
                balise1("subsection");
                title(title);
            }else {
                this.subsection = true;
                balise1("subsection");
                title(title);
            }
        } else {
            balise_end("subsection");
            this.subsection = false;
        }
    }

    void subsubsection(Boolean begin, String title){
        // Only paragraph levels lie below, so only those are closed first.
        if (begin){
            if (this.subparagraph){
                subparagraph(false, "");
            }
            if (this.paragraph){
                paragraph(false, "");
            }
            if(this.subsubsection){
                balise_end("subsubsection");
                balise1("subsubsection");
                title(title);
            }else {
                this.subsubsection = true;
                balise1("subsubsection");
                title(title);
            }
        } else {
            balise_end("subsubsection");
            this.subsubsection = false;
        }
    }

    void paragraph(Boolean begin, String title){
        if (begin){
            // Only a subparagraph can lie below, so only that is closed first.
            if (this.subparagraph){
                subparagraph(false, "");
            }
            if(this.paragraph){
                balise_end("paragraph");
                balise1("paragraph");
                title(title);
            }else {
                this.paragraph = true;
                balise1("paragraph");
                title(title);
            }
        } else {
            balise_end("paragraph");
            this.paragraph = false;
        }
    }

    void subparagraph(Boolean begin, String title){
        if (begin){
            // Subparagraph is the lowest level, so nothing is closed before it.
            if(this.subparagraph){
                balise_end("subparagraph");
                balise1("subparagraph");
                title(title);
            }else {
                this.subparagraph = true;
                balise1("subparagraph");
                title(title);
            }
        } else {
            balise_end("subparagraph");
            this.subparagraph = false;
        }
    }

    void begin(String param, BufferedReader buff) throws IOException{
        // An environment name not listed here writes nothing, and the lines inside it are then
        // handled one by one as ordinary lines.
        if (param.equals("document")){
            document(true);            
        }
        if (param.equals("itemize")){
            itemize(buff);            
        }
        if (param.equals("enumerate")){
            enumerate(buff);            
        }
        if (param.equals("description")){
            description(buff);            
        }
        if (param.equals("tabular")){
            tabular(buff);            
        }
    }

    void end(String param, BufferedReader buff) throws IOException{
        // Only \end{document} writes anything here. The list and table handlers consume their own
        // \end line, so it does not get this far.
        if (param.equals("document")){
            document(false);
        }
    }

    /* ------------------------ PARSING ------------------------ */
    Boolean match_end(String line){
        // Matches a literal backslash followed by "end" anywhere in the line, not only at its
        // start. The end of the file (a null line) also ends the environment.
        if (line == null){
            return true;
        }
        Pattern p = Pattern.compile("\\\\end");
        Matcher m = p.matcher(line);
        return m.find();
    }

    String match_item(String line){
        // Captures the text after "\item " up to the first brace or other character outside the
        // class. The \a-z range runs from the bell character to z, so spaces and most punctuation
        // are kept: "\item foo bar" gives "foo bar". An empty result means the line is not treated
        // as an item.
        Pattern p = Pattern.compile("\\\\item ([\\a-zA-Z\u00e9\u00e8\u00e0\u00e70-9.]+)");
        Matcher m = p.matcher(line);
        if (m.find()){
            return m.group(1);
        }
        return "";
    }

    void lineAnalyze(String line, BufferedReader buff) throws IOException{
        // Groups are the command name (lowercase letters), an optional [option] and an optional
        // {param}, and only the first command on a line is used. "\section{Intro}" gives
        // "section", "" and "Intro". The param class is the one of match_item, so "{Smart Grids}"
        // yields "Smart Grids".
        Pattern p = Pattern.compile("\\\\([a-z]*)\\[?([a-zA-Z0-9=.]*)\\]?\\{?([\\a-zA-Z\u00e9\u00e8\u00e0\u00e70-9.]*)\\}?");
        Matcher m = p.matcher(line);
        // The name group may be empty, so any line holding a backslash takes this branch. If the
        // name is not one checked below, nothing is written for that line.
        if (m.find()){
            String balise = m.group(1);
            String option = m.group(2);
            String param = m.group(3);
            // A command line ends the current text block before its own tags are written.
            if (text){
                System.out.println("</text>");
                writeXML("</text>");
                text = false;
            }
            if (balise.equals("author")){
                author(balise, option, param);
            }
            if (balise.equals("title")){
                title(param);
            }
            if (balise.equals("date")){
                date(balise, option, param);
            }
            if (balise.equals("maketitle")){
                maketitle();
            }
            if (balise.equals("tableofcontents")){
                tableofcontents();
            }
            if (balise.equals("includegraphics")){
                includegraphics(balise,option,param);
            }
            if (balise.equals("chapter")){
                chapter(true, param);
            }
            if (balise.equals("section")){
                section(true, param);
            }
            if (balise.equals("subsection")){
                subsection(true, param);
            }
            if (balise.equals("subsubsection")){
                subsubsection(true, param);
            }
            if (balise.equals("paragraph")){
                paragraph(true, param);
            }
            if (balise.equals("subparagraph")){
                subparagraph(true, param);
            }

            if (balise.equals("begin")){
                begin(param, buff);
            }
            if (balise.equals("end")){
                end(param, buff);
            }
        } else if(!line.isEmpty()){
            line = escape(line);
            if (text){
                System.out.println(line);
                writeXML(line);
            } else {
                System.out.println("<text>");
                writeXML("<text>");
                System.out.println(line);
                writeXML(line);
                text = true;
            }
        }
    }

    public final void loadFile() throws FileNotFoundException{
        try{
            // The reader decodes UTF-8, and it is passed into lineAnalyze so environment handlers
            // can advance it.
            BufferedReader buff = new BufferedReader(
                    new InputStreamReader(new FileInputStream(this.filePathIn), StandardCharsets.UTF_8));
            try{
                String line;
                while((line = buff.readLine()) != null){
                    lineAnalyze(line,buff);
                }
            }finally{
                // The reader is closed even when a line fails to convert.
                buff.close();
            }
        }catch(IOException ioe){
            // A missing input file is also an IOException, so it is caught here and only printed.
            System.out.println("Erreur ici --"+ ioe.toString());
        }
    }
}

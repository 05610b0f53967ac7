package almeto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class AlmeToTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    // java.util.Date.toString() form, such as "Thu Dec 17 03:28:15 UTC 2026".
    private static final String DATE =
            "<date><param>\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}</param></date>";
    private String console;

    // Runs AlmeTo.main on the given paths, keeps what it printed and returns the output lines.
    private List<String> run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            AlmeTo.main(args);
        } finally {
            System.setOut(stdout);
        }
        console = buffer.toString("UTF-8");
        File out = new File(args.length == 0 ? "../tmp/latexml.xml" : args[1]);
        return Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
    }

    // Converts a document whose body holds the given lines, and returns the lines written
    // between <document> and </document>.
    private List<String> body(String... lines) throws Exception {
        List<String> tex = new ArrayList<>(Arrays.asList("\\begin{document}"));
        tex.addAll(Arrays.asList(lines));
        tex.add("\\end{document}");
        File in = folder.newFile("in.tex");
        Files.write(in.toPath(), tex, StandardCharsets.UTF_8);
        List<String> out = run(in.getPath(), new File(folder.getRoot(), "out.xml").getPath());
        assertEquals(Arrays.asList(PROLOG, "<latex>", "<document>"), out.subList(0, 3));
        assertEquals(Arrays.asList("</document>", "</latex>"), out.subList(out.size() - 2, out.size()));
        return out.subList(3, out.size() - 2);
    }

    @Test
    public void testConvertNamedFileEchoesEachLine() throws Exception {
        assertEquals(Arrays.asList("<text>", "Hello", "</text>"), body("Hello"));
        for (String line : Arrays.asList(PROLOG, "<latex>", "<document>", "<text>", "Hello", "</text>",
                "</document>", "</latex>")) {
            assertTrue(line, console.contains(line + "\n"));
        }
    }

    @Test
    public void testFrontMatter() throws Exception {
        List<String> out = body("\\title{Smart Grids}", "\\author{X}", "\\date{1 May 2020}",
                "\\date{\\today}", "\\maketitle", "\\tableofcontents");
        assertEquals(Arrays.asList("<title>Smart Grids</title>", "<author><param>X</param></author>",
                "<date><param>1 May 2020</param></date>"), out.subList(0, 3));
        assertTrue(out.get(3), out.get(3).matches(DATE));
        assertEquals(Arrays.asList("<maketitle/>", "<tableofcontents/>"), out.subList(4, 6));
    }

    @Test
    public void testSectioningClosesDeeperLevels() throws Exception {
        assertEquals(Arrays.asList("<chapter>", "<title>C</title>", "<section>", "<title>S</title>",
                "<subsection>", "<title>SS</title>", "<subsubsection>", "<title>SSS</title>",
                "<paragraph>", "<title>P</title>", "<subparagraph>", "<title>SP</title>",
                "</subparagraph>", "</paragraph>", "</subsubsection>", "</subsection>",
                "<subsection>", "<title>SS2</title>", "<subsubsection>", "<title>SSS2</title>",
                "<paragraph>", "<title>P2</title>", "<subparagraph>", "<title>SP2</title>",
                "</subparagraph>", "</paragraph>", "</subsubsection>", "</subsection>", "</section>",
                "</chapter>", "<chapter>", "<title>C2</title>", "<paragraph>", "<title>P3</title>",
                "</paragraph>", "<subsection>", "<title>SS3</title>", "</subsection>", "</chapter>"),
                body("\\chapter{C}", "\\section{S}", "\\subsection{SS}", "\\subsubsection{SSS}",
                        "\\paragraph{P}", "\\subparagraph{SP}", "\\subsection{SS2}",
                        "\\subsubsection{SSS2}", "\\paragraph{P2}", "\\subparagraph{SP2}",
                        "\\chapter{C2}", "\\paragraph{P3}", "\\subsection{SS3}"));
    }

    @Test
    public void testTextBlockClosedByCommand() throws Exception {
        // & and < in text, titles and params are written as entities.
        assertEquals(Arrays.asList("<text>", "One line.", "Two lines.", "1 &lt; 2 &amp; 3.", "</text>",
                "<maketitle/>", "<title>Q&amp;A</title>", "<author><param>X &amp; Y</param></author>"),
                body("One line.", "Two lines.", "1 < 2 & 3.", "\\maketitle", "\\title{Q&A}",
                        "\\author{X & Y}"));
    }

    @Test
    public void testItemize() throws Exception {
        assertEquals(Arrays.asList("<itemize>", "<item>", "first item text", "more", "</item>",
                "<item>", "second", "</item>", "<item>", "Tom &amp; Jerry", "</item>", "</itemize>"),
                body("\\begin{itemize}", "\\item first item text", "more", "\\item second",
                        "\\item Tom & Jerry", "\\end{itemize}"));
    }

    @Test
    public void testIncludegraphics() throws Exception {
        assertEquals(Arrays.asList(
                "<includegraphics><option>width=5cm</option><param>img.png</param></includegraphics>"),
                body("\\includegraphics[width=5cm]{img.png}"));
    }

    @Test
    public void testExistingOutputIsAppended() throws Exception {
        File in = folder.newFile("in.tex");
        File out = folder.newFile("out.xml");
        Files.write(in.toPath(), Arrays.asList("\\maketitle"), StandardCharsets.UTF_8);
        Files.write(out.toPath(), Arrays.asList("<old/>"), StandardCharsets.UTF_8);
        assertEquals(Arrays.asList("<old/>", "<maketitle/>"), run(in.getPath(), out.getPath()));
    }

    @Test
    public void testMissingInputFile() throws Exception {
        File out = new File(folder.getRoot(), "out.xml");
        File in = new File(folder.getRoot(), "none.tex");
        assertEquals(Arrays.asList(PROLOG, "<latex>"), run(in.getPath(), out.getPath()));
        assertTrue(console, console.contains("Erreur ici --java.io.FileNotFoundException: "));
    }

    @Test
    public void testNoArgumentsConvertsSample() throws Exception {
        new File("../tmp/latexml.xml").delete();
        List<String> out = run();
        assertTrue(out.get(4), out.get(4).matches(DATE));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("../tmp/latexml.xml"));
        assertEquals("latex", doc.getDocumentElement().getTagName());
        assertEquals("Smart Grids", doc.getElementsByTagName("title").item(0).getTextContent());
        assertEquals(1, doc.getElementsByTagName("itemize").getLength());
        assertEquals(1, doc.getElementsByTagName("includegraphics").getLength());
    }

    @Test
    public void testCommentsOtherCommandsAndBackslashLines() throws Exception {
        // Comment lines are text, a bare unknown command gives nothing and a line ending in \\
        // is dropped.
        assertEquals(Arrays.asList("<text>", "% note", "</text>"),
                body("% note", "\\listoffigures", "done. \\\\"));
    }

    @Test
    public void testEnumerateDescriptionTabularBodiesSkipped() throws Exception {
        assertEquals(Arrays.asList("<enumerate>", "</enumerate>", "<description>", "</description>",
                "<tabular>", "</tabular>"),
                body("\\begin{enumerate}", "\\item one", "\\end{enumerate}",
                        "\\begin{description}", "\\item[Key] value", "\\end{description}",
                        "\\begin{tabular}{|c|c|}", "a & b \\\\ \\hline", "\\end{tabular}"));
    }
}

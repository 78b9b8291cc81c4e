/*
 * Checks EJBMaker's export. A skeleton description is parsed and validated against the DTD from
 * the classpath, then turned into an EJBPackage whose first bean gets primary-key fields marked.
 * writeFiles writes Java sources and META-INF/ejb-jar.xml. The sources are compiled against the
 * test classpath, so the generated code must compile, and the number of source files shows whether
 * a key class was written.
 */
package com.dorbevel.client.ejbmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbevel.xml.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/** EJBMaker's export: a skeleton description read as the document frame reads it, written out. */
public class EJBMakerExportTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One entity, shop.Item, with a settable String field title and a read-only int field price. The
   * DOCTYPE's public and system ids are answered by load's resolver, not fetched.
   */
  static final String SKELETON = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE ejb-package-skeleton PUBLIC \"-//Example Software//DTD EJB-Package skeleton//EN\""
      + " \"http://www.skeletons.example/dtds/ejb-package-skeleton.dtd\">\n"
      + "<ejb-package-skeleton><description>A shop</description>\n"
      + " <entity-skeleton name=\"shop.Item\"><description>An item</description>\n"
      + "  <cmp-field-skeleton name=\"title\" type=\"java.lang.String\" gettable=\"true\" settable=\"true\"/>\n"
      + "  <cmp-field-skeleton name=\"price\" type=\"int\" gettable=\"true\" settable=\"false\"/>\n"
      + " </entity-skeleton>\n"
      + "</ejb-package-skeleton>\n";

  /**
   * The resolver ignores both ids and always returns the ejb-package-skeleton DTD bundled under
   * META-INF. The DOCTYPE in any XML passed here is therefore checked against that DTD.
   */
  EJBPackage load(String xml) throws Exception {
    // Validated against the DTD that the frame's entity resolver hands out.
    return new EJBPackage(XMLUtils.getDocument(new InputSource(new StringReader(xml)), null,
        (publicId, systemId) -> new InputSource(
            getClass().getClassLoader().getResourceAsStream("META-INF/ejb-package-skeleton.dtd")),
        true).getDocumentElement());
  }

  /**
   * Collects every .java file in the directory tree, subfolders included.
   */
  List<File> sources(File dir) throws Exception {
    return Files.walk(dir.toPath()).map(p -> p.toFile()).filter(f -> f.getName().endsWith(".java"))
        .collect(Collectors.toList());
  }

  /**
   * Compiles into the temporary classes folder with the test's own classpath so the generated
   * sources can resolve the EJB types. Compiler messages go to err and become the failure message
   * when javac returns nonzero.
   */
  void assertCompiles(List<File> files) {
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    List<String> args = new ArrayList<>();
    args.add("-d");
    args.add(tmp.getRoot().getPath() + "/classes");
    args.add("-cp");
    args.add(System.getProperty("java.class.path"));
    files.forEach(f -> args.add(f.getPath()));
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    assertEquals(err.toString(), 0, javac.run(null, null, err, args.toArray(new String[0])));
  }

  @Test
  public void writesBeanSourcesThatCompileAndTheirDescriptor() throws Exception {
    EJBPackage pkg = load(SKELETON);
    // The first bean in the package is shop.Item from the skeleton.
    EJBSkeleton item = (EJBSkeleton) pkg.getBeans().get(0);
    // The primary key is ticked in the skeleton's table, as the user does.
    item.getProperty(0).setPrimaryKey(true);
    File dir = tmp.newFolder("out");
    // Writes the generated sources and META-INF/ejb-jar.xml under dir.
    pkg.writeFiles(dir.getPath(), "\n", false);
    List<File> files = sources(dir);
    // With one key field, three sources are expected.
    assertEquals(files.toString(), 3, files.size());
    assertCompiles(files);
    String descriptor = new String(Files.readAllBytes(new File(dir, "META-INF/ejb-jar.xml").toPath()));
    assertTrue(descriptor, descriptor.contains("<field-name>title</field-name>"));

    // With two key fields a key class is written too; the EJB 2.0 form has an abstract bean.
    item.getProperty(1).setPrimaryKey(true);
    File dir20 = tmp.newFolder("out20");
    // A separate folder keeps this run's files out of the first count.
    pkg.writeFiles(dir20.getPath(), " ", true);
    files = sources(dir20);
    // The fourth source is the key class required once title and price are both key fields.
    assertEquals(files.toString(), 4, files.size());
    assertCompiles(files);
  }
}

/*
 * Integration tests run Ltr.main end to end against a local Hive-enabled Spark session and capture
 * what it prints. Each test reloads the stub input tables and drops the output table, then calls
 * the job with one fixed argument list that varies only in the end date and a fresh model
 * directory. Assertions check the printed lines, the model saved under the directory plus
 * dateAfter, and the rows written to demo_predict_ltr_data for that cdt.
 */
import java.io.{ByteArrayOutputStream, File}
import java.nio.file.{Files, Paths}
import scala.io.Source
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col
import ml.dmlc.xgboost4j.scala.spark.XGBoostRegressionModel
import org.junit.Assert._
import org.junit.Test

// Runs in Surefire's working folder (target/test-work), which holds metastore_db/ and spark-warehouse/.
class LtrTest {
  /**
   * Passed to the job as an argument; the tests expect the model under hdfsLocation + dateAfter
   * and output rows whose cdt equals it.
   */
  private val dateAfter = "20261202"

  /**
   * getOrCreate reuses the running session, so all tests share one catalog and warehouse, which is
   * why each test calls loadStub first.
   */
  private def session(): SparkSession = SparkSession.builder()
    .config("spark.sql.warehouse.dir", new File("spark-warehouse").getAbsolutePath)
    .enableHiveSupport()
    .getOrCreate()

  // Loads the stub's statements in order, as the load command does, and drops an earlier output table.
  private def loadStub(): Unit = {
    val spark = session()
    val source = Source.fromFile(new File(sys.props("basedir"), "stubs/input_tables.sql"))
    // Comment lines are removed before splitting on semicolons, so a semicolon inside a comment
    // cannot split a statement; blank pieces, such as the one after the final semicolon, are
    // skipped.
    try source.getLines.filterNot(_.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty).foreach(spark.sql)
    finally source.close()
    spark.sql("DROP TABLE IF EXISTS demo_predict_ltr_data")
  }

  // Runs the job as a user's run does; returns what it printed.
  private def run(dateEnd: String, hdfsLocation: String): String = {
    val out = new ByteArrayOutputStream
    Console.withOut(out) {
      Ltr.main(Array("20261125", dateEnd, "v1", "lvt1", "lvt2", "10", "100", "0", "demo", "demo", "20261130",
        "0.1", "0.5", "4", "g", "off", dateAfter, "365", "999", "2", "4", "2.0", "30", "42", "0.8", "0.1",
        "0.3", "3", "5", "1", hdfsLocation))
    }
    out.toString("UTF-8")
  }

  /**
   * The trailing slash lets callers append dateAfter directly, as in hdfsLocation + dateAfter.
   */
  private def newHdfsLocation(): String = Files.createTempDirectory(Paths.get("").toAbsolutePath, "model").toString + "/"

  private def predictions(): Set[(String, Double, Double)] = {
    val rows = session().table("demo_predict_ltr_data").where(col("cdt") === dateAfter).collect()
    rows.foreach(row => assertFalse(row.isNullAt(row.fieldIndex("prediction"))))
    // toSet ignores row order and merges duplicate rows, so these checks compare distinct rows,
    // not row counts.
    rows.map(row => (row.getAs[String]("keyword"), row.getAs[Double]("num"), row.getAs[Double]("label"))).toSet
  }

  @Test def missingDateEndStopsBeforeAnyWrite(): Unit = {
    loadStub()
    val hdfsLocation = newHdfsLocation()
    val printed = run("20261130", hdfsLocation)
    // printed is also the failure message, so the job's full output shows when the text is
    // missing.
    assertTrue(printed, printed.contains("table demo_final_combine_data of 20261130 is empty"))
    assertFalse(new File(hdfsLocation + dateAfter).exists)
    assertFalse(session().catalog.tableExists("demo_predict_ltr_data"))
  }

  @Test def trainsOneNdcgLinePerRoundAndSavesTheModel(): Unit = {
    loadStub()
    val hdfsLocation = newHdfsLocation()
    val printed = run("20261201", hdfsLocation)
    // The list must be exactly 1 to 5 in printed order, so a missing, repeated or extra round
    // fails.
    val rounds = "the ndcg of round (\\d+) is".r.findAllMatchIn(printed).map(_.group(1).toInt).toList
    assertEquals(List(1, 2, 3, 4, 5), rounds)
    assertTrue(printed.contains(s"save model to hdfs of $dateAfter"))
    assertEquals(5, XGBoostRegressionModel.load(hdfsLocation + dateAfter).getNumRound)
  }

  @Test def writesTheLabelledRowsThatPassTheFiltersAndRerunsOverThem(): Unit = {
    // rain's summed num (2) is not above threshold_keyword 2; every num of ones is 1; love's num 0 has no log;
    // love's num 1000 has a null feature.
    val expected = Set(("love", 10000.0, 4.0), ("love", 100.0, 2.0), ("love", 1.0, 0.0), ("sun", 1000.0, 4.0), ("sun", 10.0, 1.0))
    loadStub()
    val hdfsLocation = newHdfsLocation()
    run("20261201", hdfsLocation)
    assertEquals(expected, predictions())
    // Reruns with the same date and directory over the existing model and output table.
    run("20261201", hdfsLocation)
    assertEquals(expected, predictions())
  }
}

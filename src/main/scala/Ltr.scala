/*
 * Trains an XGBoost rank:ndcg model on one day's graded rows from a Hive table, then writes its
 * scores for that day's feature rows into another Hive table. main reads 31 positional arguments
 * and stops early when the source partition is missing. Otherwise it turns each row into a feature
 * vector with a per-keyword group id and weight, and fits the model. The model is saved under a
 * path ending in date_after and applied to rows that are graded on the fly. Training and scoring
 * share one VectorAssembler, so feature slots agree.
 */
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.apache.spark.sql.expressions.Window
import org.apache.spark.ml.feature.VectorAssembler
import ml.dmlc.xgboost4j.scala.spark.{TrackerConf, XGBoostRegressor}
import java.io._
import scala.util.Random

object Ltr {
  def main(args: Array[String]): Unit = {
    // Hive tables without an explicit location are created under this directory, which is resolved
    // against the driver's working directory.
    val warehouseLocation = new File("spark-warehouse").getAbsolutePath
    val spark = SparkSession.builder()
                            .appName("Ltr")
                            .config("spark.sql.warehouse.dir", warehouseLocation)
                            .enableHiveSupport()
                            .getOrCreate()
    import spark.implicits._
    
    spark.sparkContext.setLogLevel("ERROR")

    //get parameters
    val date_start = args(0)
    val date_end = args(1)
    val edition = args(2)
    val lvt1 = args(3)
    val lvt2 = args(4)
    // Numeric arguments are parsed here, so a malformed value throws NumberFormatException before
    // any Spark job runs; fewer than 31 arguments throws ArrayIndexOutOfBoundsException at the
    // first missing index.
    val threshold = args(5).toInt
    val maxrank = args(6).toInt
    val bayes = args(7).toInt
    val datatable = args(8)
    val thisdatatable = args(9)
    val date_before = args(10)
    val space = args(11).toDouble
    val prior_position = args(12).toDouble
    val round_bit = args(13).toInt
    val gamma_variable = args(14)
    val restart_switch = args(15)
    val date_after = args(16)
    val diff_max = args(17).toInt
    val diff_miss = args(18).toInt
    val threshold_keyword = args(19).toInt
    val max_grade = args(20).toInt
    val new_weight = args(21).toDouble
    val new_period = args(22).toInt
    val seed = args(23).toInt
    val train_percent = args(24).toDouble
    val eval_percent = args(25).toDouble
    val eta = args(26).toDouble
    val max_depth = args(27).toInt
    val num_round = args(28).toInt
    val min_child_weight = args(29).toInt
    val hdfs_location = args(30)

    println("parameter:")
    println(s"date_start:${date_start}")
    println(s"date_end:${date_end}")
    println(s"edition:${edition}")
    println(s"lvt1:${lvt1}")
    println(s"lvt2:${lvt2}")
    println(s"threshold:${threshold}")
    println(s"maxrank:${maxrank}")
    println(s"bayes:${bayes}")
    println(s"datatable:${datatable}")
    println(s"thisdatatable:${thisdatatable}")
    println(s"data_before:${date_before}")
    println(s"space:${space}")
    println(s"prior_position:${prior_position}")
    println(s"round_bit:${round_bit}")
    println(s"gamma_variable:${gamma_variable}")
    println(s"restart_switch:${restart_switch}")
    println(s"date_after:${date_after}")
    println(s"diff_max:${diff_max}")
    println(s"diff_miss:${diff_miss}")
    println(s"threshold_keyword:${threshold_keyword}")
    println(s"max_grade:${max_grade}")
    println(s"new_weight:${new_weight}")
    println(s"new_period:${new_period}")
    println(s"seed:${seed}")
    println(s"train_percent:${train_percent}")
    println(s"eval_percent:${eval_percent}")
    println(s"eta:${eta}")
    println(s"max_depth:${max_depth}")
    println(s"num_round:${num_round}")
    println(s"min_child_weight:${min_child_weight}")
    println(s"hdfs_location:${hdfs_location}")

    // Gives the weight for one row: new_weight when final_diff is below new_period, else 1.0. With
    // new_period 30 and new_weight 2.0, a diff of 10 gives 2.0 and a diff of 400 gives 1.0.
    val getWeight = udf((diff: Double) => {
      if (diff < new_period)  new_weight else 1.0
    })

    // feature assembler 
    val features_array = Array("is_vip", "single", // song info
                               "choric", "timelength", 
                               "final_ownercount", "final_playcount", 
                               "final_audio_play_all", "final_audio_full_play_all", 
                               "final_audio_play_first90days", "final_audio_full_play_first90days", 
                               "final_audio_download_all", // song stats
                               "final_audio_comment", 
                               "sorts", "sort_offset", "edit_sort", 
                               "bi_sort", "final_search_cnt", 
                               "final_local_cnt", "final_diff", 
                               "xiaoyin", "danqu", "pianduan", 
                               "banzou", "undo", "hunyin", 
                               "yousheng", "lingsheng", "chunyinyue", 
                               "dj", "xianchang", "quyi", 
                               "guagnchangwu", "xiju") // tags

    // SHOW PARTITIONS returns one row per matching partition, so an empty head(1) means there is
    // no cdt partition for date_end; the job then stops the session and returns without training
    // or writing anything.
    val date_end_empty = spark.sql(s"SHOW PARTITIONS ${datatable}_final_combine_data PARTITION(cdt='${date_end}')").head(1).isEmpty
    if (date_end_empty) {
      println(s"table ${datatable}_final_combine_data of ${date_end} is empty")
      spark.stop()
      return
    } else {
      println(s"table ${datatable}_final_combine_data of ${date_end} exists")
    }

    val sql_final_read = s"""select keyword, scid_albumid, scid, choric_singer, songname, num, gradelog,
is_vip, single, choric, timelength, final_ownercount, final_playcount, final_audio_play_all,
final_audio_full_play_all, final_audio_play_first90days, final_audio_full_play_first90days,
final_audio_download_all, final_audio_comment, sorts, sort_offset, edit_sort, bi_sort,
final_search_cnt, final_local_cnt, final_diff, xiaoyin, danqu, pianduan, banzou, undo,
hunyin, yousheng, lingsheng, chunyinyue, dj, xianchang, quyi, guagnchangwu, xiju from ${datatable}_final_combine_data where cdt = '${date_end}'"""
    // na.drop() removes any row with a null in any selected column, since the assembler fails on
    // null inputs under its default handling and the label must be present too.
    val df_final_read = spark.sql(sql_final_read).na.drop()

    // The order of features_array fixes each feature's slot in the vector. Prediction below
    // reuses this assembler, so both sides line up.
    val vectorAssembler = new VectorAssembler().setInputCols(features_array)
                                               .setOutputCol("features")

    // With no partitioning, dense_rank over the whole frame sorted by keyword gives every row of
    // one keyword the same group number, e.g. keywords a, a, b map to 1, 1, 2, which is what
    // group_col needs for ranking.
    val window_group = Window.orderBy("keyword")
    // Each keyword's weight is the max of its rows' pre_weight, so one recent row lifts the whole
    // keyword: diffs 10 and 400 with the values above give weight 2.0 to both rows. If new_weight
    // is below 1.0, only keywords whose rows are all recent get it.
    val window_weight = Window.partitionBy("keyword")
    val xgbInput = vectorAssembler.transform(df_final_read)
                                  .withColumnRenamed("gradelog", "label")
                                  .withColumn("group", dense_rank().over(window_group))
                                  .withColumn("pre_weight", getWeight($"final_diff"))
                                  .withColumn("weight", max($"pre_weight").over(window_weight))
                                  .select("features", "label", "group", "weight", "keyword", "choric_singer", "songname")

    // Sorting the collected distinct keywords fixes their order before shuffling, since row order
    // after distinct and collect is not fixed; with the seed set below, the shuffle is then
    // repeatable.
    val all_keywords_origin = xgbInput.select("keyword")
                                      .distinct
                                      .collect
                                      .map(_.getString(0))
                                      .toList
                                      .sorted

    Random.setSeed(seed)
    val all_keywords = Random.shuffle(all_keywords_origin)
    println("all_keywords in shuffle:")
    println(all_keywords.slice(0, 10))
    // Lengths are truncated and train takes the remainder: 10 keywords with train 0.5 and eval
    // 0.25 give eval 2 (2.5 truncated), test 2 and train 6. The slices come from the front of the
    // shuffled list in the order eval, test, train.
    val test_percent = 1 - train_percent - eval_percent
    val eval_length = (all_keywords.length * eval_percent).toInt
    val test_length = (all_keywords.length * test_percent).toInt
    val train_length = all_keywords.length - eval_length - test_length
    val eval_keywords = all_keywords.slice(0, eval_length)
    val test_keywords = all_keywords.slice(eval_length, eval_length + test_length)
    val train_keywords = all_keywords.slice(eval_length + test_length, all_keywords.length)
    
    val df_train = xgbInput
    // Marks the assembled frame for caching so that actions after the first can reuse its rows
    // instead of recomputing the windows and assembler.
    df_train.persist()

    // rank:ndcg with group_col ranks rows only against others in the same group. missing 0.0 makes
    // zero feature values count as missing, so a 0 in any tag or count column is treated like an
    // absent value.
    val paramMap = Map(
      "eta" -> eta,
      "max_depth" -> max_depth,
      "verbosity" -> "2",
      "objective" -> "rank:ndcg",
      "num_workers" -> 1,
      "num_round" -> num_round,
      "group_col" -> "group",
      "tracker_conf"-> TrackerConf(0L, "scala"),
      "eval_metric" -> "ndcg",
      "min_child_weight" -> min_child_weight,
      "missing" -> 0.0
    )
    
    val model = new XGBoostRegressor(paramMap).setWeightCol("weight").fit(df_train)
    
    // The training history: model.summary
    println("model training info:")
    // trainObjectiveHistory holds one training metric per boosting round, so num_round 3 prints
    // rounds 1 to 3; the metric is ndcg because of eval_metric above.
    model.summary
         .trainObjectiveHistory
         .zipWithIndex
         .foreach{case (ndcg, idx) => 
                  println("the ndcg of round %s is %f".format(idx + 1, ndcg))}
    
    println("save model to hdfs of %s".format(date_after))
    // The path is plain concatenation, so hdfs_location needs its trailing separator; overwrite
    // replaces any model already saved for that date.
    val xgbModelPath = s"${hdfs_location}${date_after}"
    model.write.overwrite.save(xgbModelPath) // 保存

    val sql_feature_yesterday_read = s"select keyword, scid_albumid, scid, choric_singer, songname, num, is_vip, single, choric, timelength, final_ownercount, final_playcount, final_audio_play_all, final_audio_full_play_all, final_audio_play_first90days, final_audio_full_play_first90days, final_audio_download_all, final_audio_comment, sorts, sort_offset, edit_sort, bi_sort, final_search_cnt, final_local_cnt, final_diff, xiaoyin, danqu, pianduan, banzou, undo, hunyin, yousheng, lingsheng, chunyinyue, dj, xianchang, quyi, guagnchangwu, xiju from ${datatable}_feature_result_data where cdt = '${date_end}'"
    val df_yesterday_read = spark.sql(sql_feature_yesterday_read)
    
    val window_keyword = Window.partitionBy("keyword")
    // Labels here are built from num rather than read: log10(num) is divided by the keyword's
    // largest log10, scaled by max_grade and rounded. With max_grade 5, nums 1000 and 10 give logs
    // 3 and 1 and grades 5 and 2. Rows are dropped when their keyword's num total is not above
    // threshold_keyword or their grade is null.
    val df_predict_read = df_yesterday_read.withColumn("log", log10($"num"))
                                           .withColumn("maxlog", max("log").over(window_keyword))
                                           .withColumn("gradelog", round(lit(max_grade) * ($"log" / $"maxlog"))) 
                                           .withColumn("total", sum($"num").over(window_keyword))
                                           .filter(($"total" > threshold_keyword).and($"gradelog".isNotNull))
    // Only nulls in the feature columns drop rows here, because the assembler needs all of them;
    // other columns may stay null.
    val df_predict = vectorAssembler.transform(df_predict_read.na.drop(features_array))
                                               .withColumnRenamed("gradelog", "label")
    // transform keeps all input columns and adds a prediction column, which the insert below
    // reads.
    val df_predict_final = model.transform(df_predict)

    // The view name must match the FROM clause of the insert below.
    df_predict_final.createOrReplaceTempView("prediction_test_data")
    // The table is created only if absent, so an existing table keeps its schema and this DDL has
    // no effect; rows are stored as text split on '|'.
    val sql_predict_ltr_create = s"""
create table if not exists ${datatable}_predict_ltr_data
(
keyword string,
scid_albumid string,
scid string,
choric_singer string,
songname string,
num double,
label double,
prediction double,
is_vip double,
single double,
choric double,
timelength double,
final_ownercount double,
final_playcount double,
final_audio_play_all double,
final_audio_full_play_all double,
final_audio_play_first90days double,
final_audio_full_play_first90days double,
final_audio_download_all double,
final_audio_comment double,
sorts double,
sort_offset double,
edit_sort double,
bi_sort double,
final_search_cnt double,
final_local_cnt double,
final_diff double,
xiaoyin double,
danqu double,
pianduan double,
banzou double,
undo double,
hunyin double,
yousheng double,
lingsheng double,
chunyinyue double,
dj double,
xianchang double,
quyi double,
guagnchangwu double,
xiju double
)
partitioned by (cdt string)
row format delimited fields terminated by '|' lines terminated by '\\n' stored as textfile
"""
    spark.sql(sql_predict_ltr_create)

    // INSERT OVERWRITE replaces the whole date_after partition, so a rerun leaves one copy.
    // Columns are matched by position, so the select list must follow the table's column order.
    val sql_predict_ltr_save = s"""
INSERT OVERWRITE TABLE ${datatable}_predict_ltr_data PARTITION(cdt='${date_after}') select keyword, scid_albumid, scid, choric_singer, songname, num, label, prediction, is_vip, single, choric, timelength, final_ownercount, final_playcount, final_audio_play_all, final_audio_full_play_all, final_audio_play_first90days, final_audio_full_play_first90days, final_audio_download_all, final_audio_comment, sorts, sort_offset, edit_sort, bi_sort, final_search_cnt, final_local_cnt, final_diff, xiaoyin, danqu, pianduan, banzou, undo, hunyin, yousheng, lingsheng, chunyinyue, dj, xianchang, quyi, guagnchangwu, xiju from prediction_test_data
"""
    spark.sql(sql_predict_ltr_save)

    // Stopping the session ends the job after the partition has been written.
    spark.stop()
  }
}

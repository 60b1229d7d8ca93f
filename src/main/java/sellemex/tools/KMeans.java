package sellemex.tools;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * The KMeans algorithm groups records into clusters by their distance to the cluster centers.
 *
 */
public class KMeans {

  public enum Options {
    DEFAULT, KEEP_ENDPOINTS
  }

  private static boolean Debug = false;

  public static void main(String[] args) {
    test();
  }

  public static void test() {
    LinkedList<Point> points = new LinkedList<Point>();
    points.add(new Point(1, 1));
    points.add(new Point(1, 2));
    points.add(new Point(2, 1));
    points.add(new Point(2, 2));
    points.add(new Point(40, 40));
    points.add(new Point(40, 50));
    points.add(new Point(50, 40));
    points.add(new Point(50, 50));

    ArrayList<Record> dataset = new ArrayList<Record>();
    LinkedList<Integer> clusters = new LinkedList<Integer>();
    for (Point p : points) {
      ArrayList<Double> attributes = new ArrayList<Double>();
      attributes.add((double) p.x);
      attributes.add((double) p.y);
      dataset.add(new Record(attributes));
    }

    KMeans kmeans = new KMeans();
    kmeans.doClustering(dataset, 4, Options.KEEP_ENDPOINTS);

  }

  public KMeans() {
  }

  // creates the initial clusters from the data items:
  // the first K items, or the first K-1 items and the last one when keeping endpoints
  public ArrayList<Record> createClustersRandom(ArrayList<Record> data, int K, Options ops) {
    // Every slot takes a center from data in list order, never from the shuffled copy, so the
    // result is the same on each call. K must not exceed data.size(); in KEEP_ENDPOINTS mode K of
    // 1 still adds both the first and last items.
    ArrayList<Record> clusters = new ArrayList<Record>(Record.clone(data));   // clone data
    ArrayList<Record> newClusters = new ArrayList<Record>();
    Collections.shuffle(clusters);

    int clusterId = 0;
    Record cluster;
    if (ops == Options.KEEP_ENDPOINTS) {
      // keep first and last
      cluster = new Record(data.get(0));
      cluster.cluster = clusterId++;
      newClusters.add(cluster);

      // Indices 1..K-2 plus index 0 and the last item give exactly K centers when K >= 2, with ids
      // 0..K-1 and the last id on the final data item.
      for (int i = 1; i < K - 1; i++) {
        cluster = new Record(data.get(i));
        cluster.cluster = clusterId++;
        newClusters.add(cluster);
      }

      cluster = new Record(data.get(data.size() - 1));
      cluster.cluster = clusterId++;
      newClusters.add(cluster);
    }
    else {
      for (int i = 0; i < K; i++) {
        cluster = new Record(data.get(i));
        cluster.cluster = i;
        newClusters.add(cluster);
      }
    }
    return newClusters;
  }

  // assigns per each Record a cluster according to the minimum dist
  // between the record and the clusters
  public void assignDataToClustersByDistance(ArrayList<Record> data, ArrayList<Record> clusters) {
    for (Record r : data) {
      // Only a strictly smaller distance replaces the current one, so on a tie the record keeps
      // the cluster listed first.
      double mindistSq = Double.MAX_VALUE;
      for (Record c : clusters) {
        double dist = c.distanceSq(r);
        if (dist < mindistSq) {
          mindistSq = dist;
          r.cluster = c.cluster;
          // The stored value is the plain Euclidean distance, because distanceSq takes a square
          // root despite its name.
          r.distance = mindistSq;
          if (Debug) System.out.print("Point (" + r.getAttributes().get(0) + "," + r.getAttributes().get(1) + ")" + " -> Cluster: " + c.cluster
              + " dist: " + dist + "\n");
        }
      }
    }
  }

  // returns the cluster with the largest variance.
  // the variance is determined as the square root of the sum of distances to the cluster center
  public Record getMaxVarianceCluster(ArrayList<Record> data, ArrayList<Record> clusters) {
    Record maxCluster = null;
    double maxVar = 0;
    // calc max var cluster
    for (Record c : clusters) {
      double var = 0;
      ArrayList<Record> records = getRecordsOfCluster(data, c.cluster);
      for (Record r : records) {
        // distanceSq already gives the Euclidean distance, so this sums distances, not squares.
        // Two points at distances 3 and 4 give sqrt(7).
        var += c.distanceSq(r);
      }
      var = Math.sqrt(var);

      // check if we have a new cluster with bigger var
      if (var > maxVar) {
        maxVar = var;
        maxCluster = c;
      }
    }
    return maxCluster;
  }

  /**
   * Matches on the id stored in each record, and returns copies that share the attribute lists
   * with the data records.
   */
  public ArrayList<Record> getRecordsOfCluster(ArrayList<Record> data, int clusterId) {
    ArrayList<Record> oneCluster = new ArrayList<Record>();
    for (Record r : data) {
      if (r == null) continue;

      if (r.cluster == clusterId) {
        oneCluster.add(new Record(r));
      }
    }
    return oneCluster;
  }

  /**
   * Ids are walked from 0 to clusters.size()-1, so ids outside that range are ignored. Each new
   * center keeps the id of its first member.
   */
  public ArrayList<Record> calcClustersMean(ArrayList<Record> data, ArrayList<Record> clusters) {
    Record centroid;
    ArrayList<Record> newClusters = new ArrayList<Record>();
    for (int i = 0; i < clusters.size(); i++) {
      // getRecordsOfCluster never returns null; an empty cluster has a null mean and keeps its
      // previous center, so the list length stays at the number of clusters.
      ArrayList<Record> oneCluster = getRecordsOfCluster(data, i);
      // calc clusters mean and keep as the new clusters.
      if (oneCluster != null) {
        centroid = getMean(oneCluster);
        newClusters.add(centroid != null ? centroid : new Record(clusters.get(i)));
      }
      else {
        System.out.println("\tcalcClustersMean - no data in cluster: " + i);
      }
    }
    return newClusters;
  }

  // keep endpoints.
  // clusters must have K number of clusers   cl[0] [1] .... [k]
  public ArrayList<Record> calcClustersMeanKeepEnds(ArrayList<Record> data, ArrayList<Record> clusters) {
    Record centroid;
    ArrayList<Record> newClusters = new ArrayList<Record>();
    // The first and last centers are copied unchanged each round, so in KEEP_ENDPOINTS mode they
    // stay on the first and last data items.
    newClusters.add(new Record(clusters.get(0))); // clone cl[0]

    for (int i = 1; i < clusters.size() - 1; i++) {
      ArrayList<Record> oneCluster = getRecordsOfCluster(data, i);
      // calc clusters mean and keep as the new clusters; an empty one keeps its previous center.
      if (oneCluster != null) {
        centroid = getMean(oneCluster);
        newClusters.add(centroid != null ? centroid : new Record(clusters.get(i)));
      }
      else {
        System.out.println("\tcalcClustersMean - no data in cluster: " + i);
      }
    }

    newClusters.add(new Record(clusters.get(clusters.size() - 1))); // clone cl[k]
    return newClusters;
  }

  // the assumption is that for K clusters Ids are from 0 to K-1
  public ArrayList<Record> doClustering(ArrayList<Record> data, int K, Options ops) {
    System.out.println("doClustering");
    // K is capped at the data size so the initial pick never reads past the end.
    if (data.size() < K) K = data.size();
    ArrayList<Record> clusters = createClustersRandom(data, K, ops);
    ArrayList<Record> oldclusters = null;

    if (Debug) {
      dumpRecords(clusters, "Initial Clusters :");
      dumpRecords(data, "Initial Data :");
    }

    int MaxTryCount = 100;
    int tryCount = 0;
    do {
      if (Debug) System.out.println("Iteration :" + tryCount);
      // This snapshot is taken before reassignment and recentering, so the loop ends once a full
      // round leaves the set of centers unchanged, or after 100 rounds.
      oldclusters = Record.clone(clusters);

      assignDataToClustersByDistance(data, clusters);

      if (Debug) {
        dumpRecords(clusters, "Clusters :");
        dumpRecords(data, "Data :");
      }

      if (ops == Options.KEEP_ENDPOINTS) {
        clusters = calcClustersMeanKeepEnds(data, clusters);
      }
      else {
        clusters = calcClustersMean(data, clusters);
      }

      if (Debug) {
        dumpRecords(clusters, "New Clusters by mean:");
      }

      // With the mean step always keeping the list length, this branch only runs if a center list
      // comes back shorter than K.
      if (clusters.size() < K) {
        System.out.println("\tCluster reduction! ");
        clusters = splitMaxCluster(data, clusters, K);
      }

      tryCount++;
    } while (!equalsets(clusters, oldclusters) && tryCount < MaxTryCount);

    if (Debug) {
      System.out.println("\n\nClustering done:");
      dumpRecords(clusters, "Cluster centers:");
      dumpRecords(data, "Data :");
    }
    return clusters;
  }

  private Record getMean(ArrayList<Record> cluster) {
    // An empty cluster returns null rather than a zero vector.
    if (cluster.size() == 0) return null;
    ArrayList<Double> attributes = new ArrayList<Double>();

    // The dimension is taken from the first member, so all members must have at least as many
    // attributes.
    for (int i = 0; i < cluster.get(0).getAttributes().size(); i++) {
      Double mean;
      Double sum = 0.0;
      for (Record r : cluster) {
        sum += r.getAttributes().get(i);
      }
      mean = sum / cluster.size();
      attributes.add(mean);
      if (Debug) System.out.println("data mean: " + mean);
    }
    // The mean inherits the first member's id, so that id must be the cluster's id for the next
    // round to match.
    return new Record(attributes, cluster.get(0).cluster);
  }

  private ArrayList<Record> splitMaxCluster(ArrayList<Record> data, ArrayList<Record> clusters, int K) {
    Record centroid;
    ArrayList<Record> newClusters = new ArrayList<Record>();
    // calc clusters mean and keep as the new clusters.
    for (int i = 0; i < clusters.size(); i++) {
      ArrayList<Record> oneCluster = getRecordsOfCluster(data, i);
      if (oneCluster != null) {
        centroid = new Record(getMean(oneCluster));
        if (centroid != null) {
          newClusters.add(centroid);
        }
      }
      else {
        System.out.println("\tcalcClustersMean - no data in cluster: " + i);
      }
    }
    return newClusters;
  }

  /**
   * Order-independent comparison by Record.equals, which checks both the id and the attributes.
   * Duplicate entries are not counted, so lists of the same size can match with different
   * multiplicities.
   */
  private <T> boolean equalsets(ArrayList<T> clusters, ArrayList<T> oldclusters) {
    if (clusters.size() != oldclusters.size()) return false;
    for (T t : clusters) {
      if (!oldclusters.contains(t)) {
        return false;
      }
    }
    return true;
  }

  public static void dumpRecords(ArrayList<Record> items, String title) {

    System.out.println(title);
    for (Record r : items) {
      if (r == null) continue;
      ArrayList<Double> att = r.getAttributes();
      System.out.print("Cluster: " + r.cluster + " (");

      for (Double d : att) {
        if (d == null) continue;
        System.out.print(d.intValue() + ",");
      }
      System.out.print(")  dist: " + r.distance + "\n");
    }
  }

  /**
   * Holds one data point or one cluster center: attribute vector, cluster id and the last assigned
   * distance.
   */
  public static class Record {

    private ArrayList<Double> attributes = new ArrayList<Double>();
    private int cluster = 0;
    private double distance = 0.0;
    private boolean isCenter = false;

    public Record(Record other) {
      if (other == null) return;
      distance = other.distance;
      // the attribute list is shared, not copied.
      attributes = other.attributes;
      cluster = other.cluster;
    }

    public Record(ArrayList<Double> otherAttributes) {
      this(otherAttributes, 0);
    }

    public Record(ArrayList<Double> otherAttributes, int otherCluster) {
      // our double vector must be created
      this.setAttributes(new ArrayList<Double>(otherAttributes.size()));
      for (int i = 0; i < otherAttributes.size(); i++) {
        Double d = otherAttributes.get(i);
        // Null attributes are dropped, which can shift later values to lower indices.
        if (d == null) continue;
        getAttributes().add(new Double(otherAttributes.get(i)));
      }
      this.cluster = otherCluster;
    }

    public double distanceSq(Record r) {
      double dist = 0;
      // A null argument counts as distance 0, so it would match any center.
      if (r == null) return 0;

      for (int i = 0; i < getAttributes().size(); i++) {
        dist += Math.pow(getAttributes().get(i) - r.getAttributes().get(i), 2);
      }
      // calc sqrt
      dist = Math.sqrt(dist);
      return dist;
    }

    public boolean equals(Object r) {
      if (r == null || !(r instanceof Record))
        return false;

      Record rec = (Record) r;
      boolean isEqual = this.cluster == rec.cluster && rec.getAttributes().equals(this.getAttributes());
      return isEqual;
    }

    public static ArrayList<Record> clone(ArrayList<Record> data) {
      ArrayList<Record> newList = new ArrayList<Record>();
      for (int i = 0; i < data.size(); i++) {
        Record r = data.get(i);
        newList.add(new Record(r));
      }
      return newList;
    }

    public ArrayList<Double> getAttributes() {
      return attributes;
    }

    public void setAttributes(ArrayList<Double> attributes) {
      this.attributes = attributes;
    }

  }

}

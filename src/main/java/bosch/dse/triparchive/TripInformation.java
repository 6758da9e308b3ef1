/*
 * Mutable holder for one trip's id, start and end times, eco score, evaluated seconds and VIN,
 * with a getter and setter per field and a toString that lists all six.
 */
package bosch.dse.triparchive;

import java.util.Date;

@Deprecated
public class TripInformation {
  private int id;
  private Date dateTimeStart;
  private Date dateTimeEnd;
  private int ecoScore;
  private int evaluatedSeconds;
  private String vin;

  /**
   * Leaves the int fields at 0 and the dates and VIN at null until the setters run.
   */
  public TripInformation() {
  }

  public Date getDateTimeEnd() {
    return dateTimeEnd;
  }

  public Date getDateTimeStart() {
    return dateTimeStart;
  }

  public int getEcoScore() {
    return ecoScore;
  }

  public int getEvaluatedSeconds() {
    return evaluatedSeconds;
  }

  public int getId() {
    return id;
  }

  public String getVin() {
    return vin;
  }

  /**
   * Stores the caller's Date object itself, so later changes to that Date show up here; the start
   * setter does the same.
   */
  public void setDateTimeEnd(Date dateTimeEnd) {
    this.dateTimeEnd = dateTimeEnd;
  }

  public void setDateTimeStart(Date dateTimeStart) {

    this.dateTimeStart = dateTimeStart;
  }

  public void setEcoScore(int ecoScore) {
    this.ecoScore = ecoScore;
  }

  public void setEvaluatedSeconds(int evaluatedSeconds) {
    this.evaluatedSeconds = evaluatedSeconds;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setVin(String vin) {
    this.vin = vin;
  }

  @Override
  public String toString() {
    return "TripInformation{" +
            "id=" + id +
            ", dateTimeStart=" + dateTimeStart +
            ", dateTimeEnd=" + dateTimeEnd +
            ", ecoScore=" + ecoScore +
            ", evaluatedSeconds=" + evaluatedSeconds +
            ", vin='" + vin + '\'' +
            '}';
  }
}

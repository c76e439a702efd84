package com.solronix.finemileagelog.model.atlan;

import java.io.Serializable;

/**
 * Gson fills this from each entry of the Item array in the search response, so field names must
 * stay exactly as the JSON keys. Keys absent from a response keep these defaults; PoiID has none
 * and stays null.
 */
public class PlaceItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String PoiID;					//Poi아이디
	public String PoiStr = "";				//Poi이름
	public String PoiX = "";				//X좌표
	public String PoiY = "";				//Y좌표
	public int RecCnt = 0;					//레코드카운트
	public String ResultID = "";			//인피니티 결과 아이디
	public int RoadPoi = 0;					//도로상 플래그(0: 실제 POI 위치, 1: 도로상으로 옮겨준 POI)
	public String SchTime = "";				//검색 소요시간
	public int SpotGauge = 0;			//스팟게이지
	public double SpotPoint = 0;			//스팟포인트
	public int SubPoiEx = 0;				//PoiStr서브보이 이름
	public String TelNum = "";				//전화번호
	public int TotChkIn = 0;				//체크인합
	
	public String AddrCode = "";			//주소코드
	public String AddrType = "";			//주소코드상세정보
	public String BName = "";				//법정동명
	public String CateID = "";				//카테고리아이디
	public int ClickPg = 0;					//클릭페이지
	public int DayChkIn = 0;				//체크인수
	public int Distance = 0;				//거리
	public String EPoiX = "";				//출구포인트정보X
	public String EPoiY = "";				//출구포인트정보Y
	public String EntType = "";				//검색POI의입구정보
	public String HCodeName = "";			//행정동정보
	public String JibunStr = "";			//지번주소
	public String LCodeNm = "";				//법정동
	public String LHCodeNm = "";
	public String NAddrStr = "";			//새주소검색어
	public int EndFlag = 0;					//마지막페이지
	public String Comment = "";				//코멘트
}

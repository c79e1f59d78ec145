<?xml version="1.0" encoding="UTF-8"?>
<?name Domare per område?>
<?description Domarnas matcher ordnade efter område?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domare per område</xsl:variable>

	<xsl:key name="area" match="Referee/Matches/Match" use="@areaName"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Referee/Matches/Match[generate-id() = generate-id(key('area', @areaName)[1])]">
			<xsl:sort select="@areaName"/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@areaName"/>
			</xsl:call-template>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="key('area', @areaName)"/>
				<xsl:with-param name="chrono" select="true()"/>
				<xsl:with-param name="cols" select="'date time arena nr ../../name ../../phoneNr position'"/>
				<xsl:with-param name="widths" select="'2 1 2 1 4 2 2'"/>
				<xsl:with-param name="heads">Datum|Tid|Plan|Nr|Domare|Telefon|Position</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>

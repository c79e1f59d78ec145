<?xml version="1.0" encoding="UTF-8"?>
<?name Domarnas boende?>
<?description De anmälda domarnas ankomst, avresa och boende?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domarnas boende</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Referee"/>
			<xsl:with-param name="sort" select="'assignedLodging'"/>
			<xsl:with-param name="cols" select="'name arrivalTime departureTime lodging assignedLodging assignedLodgingDorm'"/>
			<xsl:with-param name="widths" select="'4 2 2 3 3 2'"/>
			<xsl:with-param name="heads">Namn|Ankomst|Avresa|Önskat boende|Boende|Sal</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
